/*
 * Plays the stored music list in the background as a foreground service with an ongoing
 * notification, moving to the next track when one ends and wrapping to the first after the last.
 * onStartCommand loads the list from DatabaseHelper and starts the track whose index arrives in
 * the source extra. playMusic prepares that track asynchronously; once it is ready, the service
 * updates the notification, starts a one-second countdown of the track's time and broadcasts the
 * index and remaining time. A registered receiver lets other components either request that state
 * again or choose another track by index, with all paths sharing number, mp, musics and the
 * countdown fields.
 */
package syrelia.tdm.com.SyreLia;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import classes.Music;

import java.util.ArrayList;

public class LikedMusicService extends Service
{
    ArrayList<Music> musics;
    MediaPlayer mp;
    /**
     * Index into musics of the current track; it is set from intents and advanced when a track
     * completes.
     */
    int number = 0;
    UpdateReceiver updateReceiver;
    Intent sendToAct;
    Handler THandler;
    Runnable T;
    /**
     * Seconds left in the current track; T counts it down, and every state broadcast includes it.
     */
    int musictimecast;
    Notification notification;
    /**
     * The same ID is used for startForeground and every later notify, so each update replaces the
     * single ongoing notification.
     */
    Integer notificationID = 193;
    NotificationCompat.Builder notificationBuilder;
    NotificationManager notificationManager;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @TargetApi(Build.VERSION_CODES.O)
    @Override
    public void onCreate() {

        updateReceiver = new UpdateReceiver();
        // From Android 13 the flagged overload is used, and RECEIVER_NOT_EXPORTED restricts the
        // receiver to broadcasts sent from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(updateReceiver, new IntentFilter("broadcastDownloadrRequest"), Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(updateReceiver, new IntentFilter("broadcastDownloadrRequest"));
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel comes first: from Android 8 a notification without one is refused.
        String CHANNEL_ID = "syrelia_channel_02";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "موزیک سیگنال";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            notificationManager.createNotificationChannel(mChannel);
        }
        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setOngoing(true)
                    .setContentTitle("موزیک سیگنال")
                    .setContentText("در حال دریافت موسیقی")
                    .setSmallIcon(R.drawable.notification)
                    .setColor(getResources().getColor(R.color.notification));
        } else {
            notificationBuilder.setOngoing(true)
                    .setContentTitle("موزیک سیگنال")
                    .setContentText("در حال دریافت موسیقی")
                    .setSmallIcon(R.mipmap.ic_launcher);
        }

        Intent targetIntent = new Intent(this, Mymusics.class);
        // Tapping the notification opens Mymusics; FLAG_IMMUTABLE is needed for pending intents
        // when targeting Android 12 or later.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setContentIntent(contentIntent);
        notification = notificationBuilder.build();
        startForeground(notificationID, notification);

        notificationManager.notify(notificationID, notification);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        try
        {
            // The source extra must hold an Integer index. A missing bundle or a value of another
            // type throws before the old player is released, and the catch only logs, so any
            // current playback continues.
            number = (int)intent.getExtras().get("source");
            // a start while a music plays replaces its player and countdown
            if (mp != null) {
                mp.release();
                THandler.removeCallbacks(T);
            }
            THandler = new Handler();
            DatabaseHelper db = new DatabaseHelper(this);
            musics = db.getMusicList();
            mp = new MediaPlayer();
            playMusic();
        }
        catch (Exception ex)
        {
            Log.e("syreLia", "7-" + ex);
        }

        // If the process is killed, the system restarts the service with this same intent, so the
        // same index is read again.
        return START_REDELIVER_INTENT;
    }

    /**
     * Requires musics, mp and THandler to have been set by onStartCommand; it reuses the existing
     * player instead of creating a new one.
     */
    void playMusic () {
        try {
            mp.reset();
            // the countdown of the music played so far stops with it
            THandler.removeCallbacks(T);
            T = new Runnable() {
                @Override
                public void run() {
                    // The countdown stops at 1 rather than 0: a 180-second track reaches 1 after
                    // 179 ticks, and the runnable then stops reposting itself.
                    if (musictimecast > 1) {
                        musictimecast--;
                        THandler.postDelayed(this, 1000);
                    }
                }
            };

            try {
                mp.setDataSource(musics.get(number).url);
            } catch (Exception ex) {
                Log.e("syreLia", "2-" + ex);
            }

            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The countdown is restarted only when the track is ready, so preparation time
                    // is not counted against the track.
                    mp.start();
                    notificationBuilder.setContentText(musics.get(number).name);
                    notification = notificationBuilder.build();
                    notificationManager.notify(notificationID, notification);
                    musictimecast = musics.get(number).time;
                    sendToAct = new Intent();
                    sendToAct.setAction("broadcastName");
                    sendToAct.setPackage(getPackageName());
                    sendToAct.putExtra("mymusicId", number);
                    sendToAct.putExtra("musictime", musictimecast);
                    sendToAct.putExtra("id", 1);
                    sendBroadcast(sendToAct);
                    THandler.removeCallbacks(T);
                    THandler.postDelayed(T, 1000);
                }
            });

            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer)
                {
                    try {
                        number++;
                        // Wraps to the first track: with three musics, number 2 becomes 3 and is
                        // then reset to 0.
                        if (number >= musics.size())
                            number = 0;

                        mp.reset();
                        mp.setDataSource(musics.get(number).url);
                        // prepareAsync returns immediately; the next track starts only when
                        // preparation on this same player finishes.
                        mp.prepareAsync();

                    } catch (Exception ex) {
                        Log.e("syreLia", "6-" + ex);
                    }
                }
            });

            mp.prepareAsync();

        } catch (Exception ex) {
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The receiver registered in onCreate is unregistered here, so it lives exactly as long as
        // the service.
        unregisterReceiver(updateReceiver);

        if(mp != null)
        {
            if(mp.isPlaying())
                mp.stop();
            mp.release();
            mp =null;
        }

        stopSelf();
    }

    private class UpdateReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // goDl asks for the current state, which is broadcast in the same form the prepared
            // listener uses.
            if(intent.hasExtra("goDl"))
            {
                sendToAct = new Intent();
                sendToAct.setAction("broadcastName");
                sendToAct.setPackage(getPackageName());
                sendToAct.putExtra("mymusicId", number);
                sendToAct.putExtra("musictime", musictimecast);
                sendToAct.putExtra("id", 1);
                sendBroadcast(sendToAct);
            }

            if(intent.hasExtra("selectMusic"))
            {
                // selectMusic carries an index into musics, and playMusic restarts the shared
                // player on that track.
                number = intent.getExtras().getInt("selectMusic");
                playMusic();
            }
        }
    }
}
