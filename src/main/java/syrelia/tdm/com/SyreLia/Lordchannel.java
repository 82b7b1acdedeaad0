/*
 * The receiver for "broadcastName" is registered before either path runs, so a reply to the
 * request below cannot arrive unheard. The application's started flag, set by a channel page tap,
 * picks the path. When it is set, the flag is cleared and the channel's playlist is posted for,
 * with the "source" extra sent as userID. Otherwise a "broadcastDownloadrRequest" with goDl is
 * sent to the running service. A playlist answer is passed to MusicService whole, as its "source"
 * extra.
 */
package syrelia.tdm.com.SyreLia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A channel's radio page: fetches the channel's playlist for MusicService when a channel was
 * just chosen, else asks the running service for its track; shows what the service broadcasts.
 */
public class Lordchannel extends AppCompatActivity {
    String source;
    TextView musicName, musicTime;
    BroadcastReceiver musicReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lordchannel);
        musicName = findViewById(R.id.musicName);
        musicTime = findViewById(R.id.musicTime);
        musicReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only intents that carry "name" update the labels; the time is read as a string
                // extra under "musictime".
                if (intent.hasExtra("name")) {
                    musicName.setText(intent.getStringExtra("name"));
                    musicTime.setText(intent.getStringExtra("musictime"));
                }
            }
        };
        registerReceiver(musicReceiver, new IntentFilter("broadcastName"));

        // Because the flag is cleared here, a later open without a new channel tap only asks the
        // service and fetches nothing.
        if (((SyreLia) getApplication()).getisStarted()) {
            ((SyreLia) getApplication()).setisStarted(false);
            source = getIntent().getStringExtra("source");
            new GetChannelMusicsTask().execute("http://musicapi.example/radio/api.php");
        } else {
            Intent request = new Intent("broadcastDownloadrRequest");
            request.putExtra("goDl", 1);
            sendBroadcast(request);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register in onCreate, so the receiver does not outlive the activity.
        unregisterReceiver(musicReceiver);
    }

    private class GetChannelMusicsTask extends PostTask {
        GetChannelMusicsTask() {
            super("channelMusics", "true", "userID", source, "accesspass", "ACCESS_PASS_PLACEHOLDER");
        }

        @Override
        protected void onPostExecute(String result) {
            // An answer of ten characters or fewer counts as a channel without music and only
            // shows a toast. That includes the empty string PostTask returns when every request
            // fails.
            if (result.length() > 10) {
                // One radio plays at a time: the service restarts with the new channel's playlist.
                Intent radio = new Intent(Lordchannel.this, MusicService.class);
                stopService(radio);
                radio.putExtra("source", result);
                startService(radio);
            } else {
                Toast.makeText(Lordchannel.this, "این کانال در حال حاضر موزیکی ندارد", Toast.LENGTH_LONG).show();
            }
        }
    }
}
