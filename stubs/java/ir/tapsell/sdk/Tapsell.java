// Stand-in for the Tapsell ad SDK, which no registry here serves: a plain ad service stand-in
// that shows no ads and only logs that the app initialised it.
package ir.tapsell.sdk;

import android.content.Context;
import android.util.Log;

public class Tapsell {
    public static void initialize(Context context, String appKey) {
        Log.i("Tapsell", "stand-in initialised for " + context.getPackageName());
    }
}
