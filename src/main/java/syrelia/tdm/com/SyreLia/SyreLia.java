/*
 * Process-wide Application that starts the Tapsell ad SDK and OneSignal push service at launch. It
 * also holds flags that activities read and write through getter and setter pairs. The flags live
 * only in memory and return to their defaults when the process restarts.
 */
package syrelia.tdm.com.SyreLia;

import android.app.Application;

import com.onesignal.OneSignal;

import ir.tapsell.sdk.Tapsell;

public class SyreLia extends Application {
    private boolean isStarted=false;
    private int isFullAdShowd=0;
    private boolean isOtherChannelUp=false;
    /**
     * Set by MainActivityFull.profile and read by its onBackPressed to decide whether Back closes
     * the profile panel.
     */
    private boolean isImInProfile=false;
    @Override
    public void onCreate() {
        super.onCreate();
        Tapsell.initialize(this, "YOUR_TAPSELL_APP_KEY");

        // Notifications still show as system notifications while the app is in the foreground, and
        // the device is unsubscribed when the user disables notifications.
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();
    }
    public boolean getisStarted() {
        return isStarted;
    }
    public void setisStarted(boolean isStarted) {
        this.isStarted=isStarted;
    }

    public int getisFullAdShowd() {
        return isFullAdShowd;
    }
    public void setisFullAdShowd(int isFullAdShowd) {
        this.isFullAdShowd=isFullAdShowd;
    }

    public boolean getisOtherChannelUp() {
        return isOtherChannelUp;
    }
    public void setisOtherChannelUp(boolean isOtherChannelUp) {
        this.isOtherChannelUp=isOtherChannelUp;
    }

    public boolean getisImInProfile() {
        return isImInProfile;
    }
    public void setisImInProfile(boolean isImInProfile) {
        this.isImInProfile=isImInProfile;
    }
}
