/*
 * Plays a JSON playlist as a radio that has been running since midnight, so the track and offset
 * depend only on the time of day. onStartCommand parses the list into parallel arrays, wraps the
 * time into one playlist cycle to find the current track and its offset, and starts that track in
 * mp. Two MediaPlayers then take turns. A once-a-second countdown loads the next track into the
 * idle player when fewer than 20 seconds remain, and each player's completion listener starts the
 * other. Every track change updates the one notification and sends a "broadcastName" intent, which
 * UpdateReceiver repeats on request.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.TextView;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class MusicService extends Service {
    MediaPlayer mp;
    MediaPlayer mp2;
    /**
     * Created in onStartCommand on the main thread, so every countdown, load and start below runs
     * there, and clearing it cancels all pending steps at once.
     */
    Handler handler;
    /**
     * T2 counts down tracks played by mp2 and reloads mp; T3 counts down tracks played by mp and
     * reloads mp2. They are fields so the polling runnables inside the completion listeners can
     * post them.
     */
    Runnable T2;
    Runnable T3;
    UpdateReceiver updateReceiver;
    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;
    Notification notification;
    Intent sendToAct;
    /**
     * One id serves startForeground and every later notify, so each update replaces the foreground
     * notification rather than adding another.
     */
    Integer notificationID = 192;
    /**
     * musictime is the offset in seconds to seek into the first track. musicnum indexes the arrays
     * and moves to the next track as soon as that track is being loaded, before the current one
     * ends. musictimecast is the seconds left in the playing track, counted down by the runnables.
     */
    int musictime, musicnum = 0, musictimecast;
    TextView musictitr;
    /**
     * isFirstPrepared limits the seek and start in onPrepared to the first load after a start
     * command. mp1Prepared and mp2Prepared mean the idle player holds the next track, and each is
     * cleared when that player starts.
     */
    boolean isFirstPrepared = true, mp1Prepared = false, mp2Prepared = false;
    /**
     * Parallel arrays indexed by playlist position, holding at most 200 tracks; a null in musics
     * marks the end of the list.
     */
    String[] id = new String[200];
    String[] musics = new String[200];
    String[] titr = new String[200];
    String[] time = new String[200];
    boolean[] ad = new boolean[200];

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.O)
    public void onCreate() {
        updateReceiver = new UpdateReceiver();
        // Registered once per service instance, here rather than per start command, and
        // unregistered in onDestroy.
        registerReceiver(updateReceiver, new IntentFilter("broadcastDownloadrRequest"));
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel comes first: from Android 8 a notification without one is refused.
        String CHANNEL_ID = "syrelia_channel_01";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "موزیک سیگنال";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            notificationManager.createNotificationChannel(mChannel);
        }
        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
        // setColor is only used from Lollipop on; older devices get the launcher icon instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder
                    .setOngoing(true)
                    .setContentTitle("موزیک سیگنال")
                    .setContentText("در حال دریافت امواج اینترنتی")
                    .setSmallIcon(R.drawable.notification)
                    .setColor(getResources().getColor(R.color.notification));
        } else {notificationBuilder
                .setOngoing(true)
                .setContentTitle("موزیک سیگنال")
                .setContentText("در حال دریافت امواج اینترنتی")
                .setSmallIcon(R.mipmap.ic_launcher); }

        Intent targetIntent = new Intent(this, Lordchannel.class);
        // Tapping the notification opens Lordchannel. FLAG_UPDATE_CURRENT reuses the existing
        // PendingIntent and refreshes its extras; FLAG_IMMUTABLE, as Android 12 wants a mutability flag.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setContentIntent(contentIntent);
        notification = notificationBuilder.build();
        // Shown before any playback so the service runs in the foreground for as long as the radio
        // plays.
        startForeground(notificationID, notification);

        notificationManager.notify(notificationID, notification);


    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {
            // A null intent, missing extras or a missing "source" string throws here; the outer
            // catch only logs it, so nothing plays.
            Bundle extras = intent.getExtras();
            String result = (String) extras.get("source");
            int fulltime = 0;
            // A start while the radio plays replaces its playlist: the old players and countdowns go.
            if (mp != null) {
                // mp2 needs no null check: both players are created together below and cleared
                // together in onDestroy.
                mp.release();
                mp2.release();
                handler.removeCallbacksAndMessages(null);
                isFirstPrepared = true;
                mp1Prepared = false;
                mp2Prepared = false;
                // Only musics is cleared, because its nulls end the list in the wrap checks; the
                // other arrays are overwritten up to the new length.
                musics = new String[200];
            }
            // Bound to the main looper, the thread that runs onStartCommand.
            handler = new Handler();
            JSONObject jObject = new JSONObject(result);
            JSONArray jArray = jObject.getJSONArray("sounds");


            // Each entry needs id, title, url and a whole-number time in seconds. A missing key or
            // a non-numeric time throws, and so does a list of more than 200 entries; the outer
            // catch then ends setup.
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject json_data = jArray.getJSONObject(i);
                id[i] = json_data.getString("id");
                titr[i] = json_data.getString("title");
                // The url field is a path appended to a fixed base address.
                musics[i] = "http://music.example/radio/" + json_data.getString("url");
                time[i] = json_data.getString("time");
                fulltime = fulltime + Integer.parseInt(time[i]);
                // A url containing "_ad." marks an advert, whose address every broadcast replaces
                // with an empty string.
                if (json_data.getString("url").contains("_ad.")) {
                    ad[i] = true;
                } else {
                    ad[i] = false;
                }

            }
            // Seconds since midnight, wrapped into a single playlist cycle
            Calendar calendar = Calendar.getInstance();
            // Local time of day in seconds, 0 to 86399.
            int second = 60 * 60 * calendar.get(Calendar.HOUR_OF_DAY) + 60 * calendar.get(Calendar.MINUTE) + calendar.get(Calendar.SECOND);
            // The fulltime > 0 test stops an endless loop when all durations are zero. Example: a
            // 900-second cycle at 00:16:40 gives 1000, wrapped to 100; an exact multiple such as
            // 900 stays 900 rather than becoming 0.
            while (fulltime > 0 && second > fulltime) {
                second = second - fulltime;
            }
            fulltime = 0;
            int g = 0;
            // Adds durations until the running total reaches second, the first track's at least, so
            // musicnum ends on the track playing at that moment. Example: durations 200, 300, 400
            // and second 350 stop with fulltime 500 and musicnum 1.
            while (fulltime < second || g == 0) {
                fulltime = fulltime + Integer.parseInt(time[g]);
                musicnum = g;
                g++;

            }
            // musictime is how far into the track the moment falls, and musictimecast is what
            // remains. In the example above, 300 - (500 - 350) gives 150 seconds in and 150 left.
            musictime = Integer.parseInt(time[musicnum]) - (fulltime - second);
            musictimecast = (fulltime - second);
            // If the track has fewer than 10 seconds left, the next one is started from its
            // beginning instead.
            if (musictime > Integer.parseInt(time[musicnum]) - 10) {
                musictime = 0;
                musicnum++;
                // Skipping past the last track wraps to the first.
                if (musics[musicnum] == null) {
                    musicnum = 0;
                }
                // The new track starts from zero, so its whole duration remains.
                musictimecast = Integer.parseInt(time[musicnum]);
            }


            // mp plays the first track while mp2 waits for the next one, and the roles swap at
            // every track change.
            mp = new MediaPlayer();
            mp2 = new MediaPlayer();

            // Counts the seconds left once per second. When fewer than 20 remain it loads the next
            // track into mp2 and stops rescheduling itself; a track that fails to load is skipped and
            // the next one tried a second later. prepare() blocks the thread the handler runs on.
            Runnable T1 = new Runnable() {
                @Override
                public void run() {
                    musictimecast--;
                    if (musictimecast < 20) {
                        // musicnum moves on before the current track ends, so the notification and
                        // broadcast at mp's completion already describe the track mp2 is about to
                        // play.
                        musicnum++;
                        if (musics[musicnum] == null) {
                            musicnum = 0;
                        }
                        try {
                            mp2.reset();
                            mp2.setDataSource(musics[musicnum]);
                            mp2.prepare();
                            mp2Prepared = true;
                        } catch (Exception e) {
                            Log.e("syreLia", "1-" + e);
                            handler.postDelayed(this, 1000);
                        }
                    } else {
                        handler.postDelayed(this, 1000);
                    }
                }
            };





            try {
                // A failed setDataSource is only logged, and the first track then never starts.
                mp.setDataSource(musics[musicnum]);
            } catch (Exception e) {
                Log.e("syreLia", "2-" + e);
            }
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The first load after a start command seeks and starts here. Later loads of
                    // mp are started by mp2's completion listener instead.
                    if (isFirstPrepared) {
                        isFirstPrepared = false;
                        // seekTo takes milliseconds, while musictime is in seconds.
                        mp.seekTo(musictime * 1000);
                        mp.start();

                        notificationBuilder.setContentText(titr[musicnum]);
                        notification = notificationBuilder.build();
                        notificationManager.notify(notificationID, notification);

                        sendToAct = new Intent();
                        sendToAct.setAction("broadcastName");
                        sendToAct.putExtra("musicId", id[musicnum]);
                        sendToAct.putExtra("name", titr[musicnum]);
                        if(ad[musicnum]){
                            sendToAct.putExtra("url", "");
                        }else {
                            sendToAct.putExtra("url", musics[musicnum]);
                        }
                        // musictime carries the seconds left and fullmusictime the track's full
                        // length, both as strings; id is always 1.
                        sendToAct.putExtra("musictime", "" + musictimecast);
                        sendToAct.putExtra("fullmusictime", "" + time[musicnum]);
                        sendToAct.putExtra("id", 1);
                        sendBroadcast(sendToAct);

                        // The countdown starts only once playback has, so musictimecast keeps pace
                        // with the audio.
                        handler.postDelayed(T1, 1000);

                    }
                }
            });

            // prepareAsync returns at once. The listeners set after it still apply, because its
            // callbacks reach this thread only after onStartCommand returns.
            mp.prepareAsync();

            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer completedPlayer) {

                    try {
                        // T2 counts down the track mp2 is about to play and loads the one after it
                        // into mp.
                        T2 = new Runnable() {
                            @Override
                            public void run() {
                                musictimecast--;
                                if (musictimecast < 20) {
                                    musicnum++;
                                    if (musics[musicnum] == null) {
                                        musicnum = 0;
                                    }
                                    try {
                                        mp.reset();
                                        mp.setDataSource(musics[musicnum]);
                                        mp.prepare();
                                        mp1Prepared = true;
                                    } catch (Exception e) {
                                        Log.e("syreLia", "3-" + e);
                                        handler.postDelayed(this, 1000);
                                    }
                                } else {
                                    handler.postDelayed(this, 1000);
                                }
                            }
                        };
                        // If mp2 has finished loading it starts at once; otherwise the runnable
                        // below checks once a second and starts it when ready.
                        if (mp2Prepared) {
                            notificationBuilder.setContentText(titr[musicnum]);
                            notification = notificationBuilder.build();
                            notificationManager.notify(notificationID, notification);

                            // musicnum already names the new track, which starts from zero, so its
                            // full duration remains.
                            musictimecast = Integer.parseInt(time[musicnum]);
                            sendToAct = new Intent();
                            sendToAct.setAction("broadcastName");
                            sendToAct.putExtra("musicId", id[musicnum]);
                            sendToAct.putExtra("name", titr[musicnum]);
                            if(ad[musicnum]){
                                sendToAct.putExtra("url", "");
                            }else {
                                sendToAct.putExtra("url", musics[musicnum]);
                            }
                            sendToAct.putExtra("musictime", "" + musictimecast);
                            sendToAct.putExtra("fullmusictime", "" + time[musicnum]);
                            sendToAct.putExtra("id", 1);
                            sendBroadcast(sendToAct);
                            mp2.start();
                            // Cleared so that mp's next completion waits until T3 has reloaded
                            // mp2.
                            mp2Prepared = false;
                            handler.postDelayed(T2, 1000);

                        } else {
                            // Polls every second until T1 or T3 sets mp2Prepared, then makes the
                            // same switch as the branch above.
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    if (mp2Prepared) {
                                        notificationBuilder.setContentText(titr[musicnum]);
                                        notification = notificationBuilder.build();
                                        notificationManager.notify(notificationID, notification);

                                        musictimecast = Integer.parseInt(time[musicnum]);
                                        sendToAct = new Intent();
                                        sendToAct.setAction("broadcastName");
                                        sendToAct.putExtra("musicId", id[musicnum]);
                                        sendToAct.putExtra("name", titr[musicnum]);
                                        if(ad[musicnum]){
                                            sendToAct.putExtra("url", "");
                                        }else {
                                            sendToAct.putExtra("url", musics[musicnum]);
                                        }
                                        sendToAct.putExtra("musictime", "" + musictimecast);
                                        sendToAct.putExtra("fullmusictime", "" + time[musicnum]);
                                        sendToAct.putExtra("id", 1);
                                        sendBroadcast(sendToAct);
                                        mp2.start();
                                        mp2Prepared = false;
                                        handler.postDelayed(T2, 1000);
                                    } else {
                                        handler.postDelayed(this, 1000);
                                    }
                                }
                            };
                            handler.postDelayed(runnable, 1000);
                        }
                    } catch (Exception e) {
                        Log.e("syreLia", "4-" + e);
                    }
                }
            });

            // Mirrors mp's listener with the roles swapped: mp2's track has ended, mp holds the
            // next one, and T3 reloads mp2.
            mp2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer completedPlayer) {

                    try {

                        // T3 counts down the track mp is about to play and loads the one after it
                        // into mp2.
                        T3 = new Runnable() {
                            @Override
                            public void run() {
                                musictimecast--;
                                if (musictimecast < 20) {
                                    musicnum++;
                                    if (musics[musicnum] == null) {
                                        musicnum = 0;
                                    }
                                    try {
                                        mp2.reset();
                                        mp2.setDataSource(musics[musicnum]);
                                        mp2.prepare();
                                        mp2Prepared = true;
                                    } catch (Exception e) {
                                        Log.e("syreLia", "5-" + e);
                                        handler.postDelayed(this, 1000);
                                    }
                                } else {
                                    handler.postDelayed(this, 1000);
                                }
                            }
                        };
                        // mp1Prepared is set only by T2, once mp holds the next track.
                        if (mp1Prepared) {
                            notificationBuilder.setContentText(titr[musicnum]);
                            notification = notificationBuilder.build();
                            notificationManager.notify(notificationID, notification);

                            musictimecast = Integer.parseInt(time[musicnum]);

                            sendToAct = new Intent();
                            sendToAct.setAction("broadcastName");
                            sendToAct.putExtra("musicId", id[musicnum]);
                            sendToAct.putExtra("name", titr[musicnum]);
                            if(ad[musicnum]){
                                sendToAct.putExtra("url", "");
                            }else {
                                sendToAct.putExtra("url", musics[musicnum]);
                            }
                            sendToAct.putExtra("musictime", "" + musictimecast);
                            sendToAct.putExtra("fullmusictime", "" + time[musicnum]);
                            sendToAct.putExtra("id", 1);
                            sendBroadcast(sendToAct);
                            mp.start();
                            // Cleared so that mp2's next completion waits until T2 has reloaded
                            // mp.
                            mp1Prepared = false;
                            handler.postDelayed(T3, 1000);

                        } else {

                            // Polls every second until T2 sets mp1Prepared, then starts mp exactly
                            // as the branch above does.
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    if (mp1Prepared) {
                                        notificationBuilder.setContentText(titr[musicnum]);
                                        notification = notificationBuilder.build();
                                        notificationManager.notify(notificationID, notification);

                                        musictimecast = Integer.parseInt(time[musicnum]);
                                        sendToAct = new Intent();
                                        sendToAct.setAction("broadcastName");
                                        sendToAct.putExtra("musicId", id[musicnum]);
                                        sendToAct.putExtra("name", titr[musicnum]);
                                        if(ad[musicnum]){
                                            sendToAct.putExtra("url", "");
                                        }else {
                                            sendToAct.putExtra("url", musics[musicnum]);
                                        }
                                        sendToAct.putExtra("musictime", "" + musictimecast);
                                        sendToAct.putExtra("fullmusictime", "" + time[musicnum]);
                                        sendToAct.putExtra("id", 1);
                                        sendBroadcast(sendToAct);
                                        mp.start();
                                        mp1Prepared = false;
                                        handler.postDelayed(T3, 1000);
                                    } else {
                                        handler.postDelayed(this, 1000);
                                    }
                                }
                            };
                            handler.postDelayed(runnable, 1000);
                        }

                    } catch (Exception e) {
                        Log.e("syreLia", "6-" + e);
                    }
                }
            });
        } catch (Exception e) {
            // Any failure during setup lands here. The notification stays, but after a restart
            // that released the old players nothing plays.
            Log.e("syreLia", "7-" + e);
        }

        // START_REDELIVER_INTENT lets the system recreate the service after it is killed and
        // hand it the same playlist again.
        return START_REDELIVER_INTENT;
    }

    /**
     * Returns the first substring of mystrng matching the regex match, or the four-letter text
     * "null" rather than a null reference when none does. Example: pregMatch("\\d+", "track42_ad")
     * gives "42". The pattern is compiled again on every call.
     */
    public String pregMatch(String match, String mystrng) {
        Pattern pattern = Pattern.compile(match);
        Matcher matcher = pattern.matcher(mystrng);
        if (matcher.find()) {
            return matcher.group(0);
        } else {
            return "null";
        }
    }

    /**
     * Counts the non-null entries wherever they sit, so {"a", null, "b"} gives 2; unlike the wrap
     * checks, it does not stop at the first null.
     */
    public static int counterOfArray(String[] n) {
        int num = 0;
        for (int i = 0; i < n.length; i++) {
            if (n[i] != null) {
                num++;
            }
        }
        return num;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(updateReceiver);
        if (handler != null) {
            // Cancels every pending countdown and poll, so none of them touches a released player.
            handler.removeCallbacksAndMessages(null);
        }
        // Each player is stopped if it plays (stop() throws on one not yet loaded), then released,
        // and set to null so later checks skip it.
        if (mp != null) {
            if (mp.isPlaying()) {
                mp.stop();
            }
            mp.release();
            mp = null;
        }
        if (mp2 != null) {
            if (mp2.isPlaying()) {
                mp2.stop();
            }
            mp2.release();
            mp2 = null;
        }
        stopSelf();
    }


    /**
     * Answers requests on "broadcastDownloadrRequest" with the same broadcast a track change
     * sends, so a listener can get the current details between changes.
     */
    private class UpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // A value of 1 under "goDl" asks for the current track's details to be broadcast
            // again, an ad's url hidden as in every other broadcast.
            int check = intent.getExtras().getInt("goDl");
            // getInt gives 0 when the key is absent, so such requests are ignored. In a track's
            // last 20 seconds musicnum already names the next track, while musictimecast still
            // counts down the current one.
            if (check == 1) {

                sendToAct = new Intent();
                sendToAct.setAction("broadcastName");
                sendToAct.putExtra("musicId", id[musicnum]);
                sendToAct.putExtra("name", titr[musicnum]);
                sendToAct.putExtra("url", ad[musicnum] ? "" : musics[musicnum]);
                sendToAct.putExtra("musictime", "" + musictimecast);
                sendToAct.putExtra("fullmusictime", "" + time[musicnum]);
                sendToAct.putExtra("id", 1);
                sendBroadcast(sendToAct);
            }
        }

    }
}
