/*
 * Plays the app's radio under Robolectric against answers from AppTest's fake server. playlist
 * registers each track's length with ShadowMediaPlayer, and timeOfDay shifts the default time zone
 * so Calendar reports a chosen second of the day; the @After method resets the zone after every
 * test. Tests then advance the clock with wait steps and check the screen, the notification,
 * MusicService's fields and the intents with action broadcastName.
 */
package syrelia.tdm.com.SyreLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class RadioTest extends AppTest {
    static final String CHANNELS = "{\"channels\":[{\"userID\":\"4\",\"user\":\"night_radio\",\"name\":\"Maryam\"}]}";

    /** {"sounds":[...]} of tracks "title url seconds"; each url plays for its track's seconds. */
    static String playlist(String... tracks) {
        List<String> sounds = new ArrayList<>();
        for (String track : tracks) {
            String[] field = track.split(" ");
            // Keyed by the full URL the service is expected to play, the relative url after the
            // radio host; the duration is 1000 * seconds and 100 ms is the preparation delay, so
            // "One a/one.mp3 100" plays for 100000 ms.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://music.example/radio/" + field[1]),
                    new ShadowMediaPlayer.MediaInfo(1000 * Integer.parseInt(field[2]), 100));
            // The fields come from split(" ") and plain concatenation, so titles and urls must
            // hold no spaces or quotes; the id is the track's index.
            sounds.add("{\"id\":\"" + sounds.size() + "\",\"title\":\"" + field[0] + "\",\"url\":\"" + field[1] + "\",\"time\":\"" + field[2] + "\"}");
        }
        return "{\"sounds\":[" + String.join(",", sounds) + "]}";
    }

    /** Makes Calendar tell the given second of the day (half a second in). */
    static void timeOfDay(int second) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        long now = ((utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE)) * 60 + utc.get(Calendar.SECOND)) * 1000L
                + utc.get(Calendar.MILLISECOND);
        // The raw offset makes local time the given second plus 500 ms: at 10:00:00.000 UTC
        // (36000000 ms) and second 43251 it is 43251500 - 36000000 = 7251500 ms, which leaves half
        // a second before the second changes.
        TimeZone.setDefault(new SimpleTimeZone((int) (second * 1000L + 500 - now), "test"));
    }

    @After
    public void restoreTimeZone() {
        // Null restores the zone the JVM started with, so a shifted zone never reaches the next
        // test.
        TimeZone.setDefault(null);
    }

    List<Intent> broadcasts() {
        List<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(phone.app).getBroadcastIntents())
            if (intent.getAction().equals("broadcastName")) sent.add(intent);
        return sent;
    }

    Phone playChannel() throws Exception {
        // 43200 is a multiple of the 200 s playlist, so 51 s in falls inside One.
        timeOfDay(43200 + 51);
        String tracks = playlist("One a/one.mp3 100", "Two a/two.mp3 100");
        serve(form -> form.containsKey("otherChannelList") ? CHANNELS : tracks);
        return signedIn().step("tap other_channels").step("row 0").step("wait 1");
    }

    @Test
    public void otherChannelsTabListsTheChannelsAndHidesThemAgain() throws Exception {
        serve(form -> CHANNELS);
        assertTrue(signedIn().step("tap other_channels").screen().contains("row 0: night_radio از Maryam"));
        assertFalse(phone.step("tap other_channels").step("wait 2").screen().contains("otherChannelList"));
    }

    @Test
    public void noChannelsHidesThePanelWithAToast() throws Exception {
        serve(form -> "");
        assertFalse(signedIn().step("tap other_channels").screen().contains("otherChannelList"));
        assertEquals("در حال حاضر کانالی موجود نیست", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowOpensItsChannelWhoseRadioPlaysTrackAfterTrack() throws Exception {
        String screen = playChannel().screen();
        assertTrue(phone.activity() instanceof Lordchannel);
        assertEquals("4", asked.get(1).get("userID"));
        // the seconds left are 50 at the time of day set, less the real time that the steps took
        assertTrue(screen, screen.matches("(?s).*musicName: One\n  musicTime: 4[5-9]\n.*notification: موزیک سیگنال / One\n"));
        assertEquals("syrelia_channel_01", phone.latestNotification().getChannelId());
        // Another 51 s passes the end of One, so Two starts with its whole 100 s.
        screen = phone.step("wait 51").screen();
        assertTrue(screen, screen.contains("musicName: Two\n  musicTime: 100") && screen.contains("/ Two"));
    }

    @Test
    public void homePageOpensItsOwnChannelAndAnEmptyOneToasts() throws Exception {
        serve(form -> "");
        signedIn().step("tap view_pager");
        assertTrue(phone.activity() instanceof Lordchannel);
        assertEquals("2", asked.get(0).get("userID"));
        assertEquals("این کانال در حال حاضر موزیکی ندارد", ShadowToast.getTextOfLatestToast());
        assertNull(phone.service(MusicService.class));
    }

    @Test
    public void notificationReopensTheChannelWithTheTrackOnAir() throws Exception {
        Phone phone = playChannel().step("wait 10").step("notification");
        assertEquals(3, phone.screens.size());
        int left = phone.service(MusicService.class).musictimecast;
        assertTrue(phone.screen(), phone.screen().contains("musicName: One\n  musicTime: " + left));
    }

    @Test
    public void anotherChannelOrPlaylistReplacesTheRadioAndATrackThatFailsToLoadIsSkipped() throws Exception {
        // the radio's second player, not loaded yet, may not be stopped: on a phone that throws
        MediaPlayer idle = playChannel().service(MusicService.class).mp2;
        // Any call that is not allowed in the idle player's state now fails the test instead of
        // being ignored.
        shadowOf(idle).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        MediaPlayer playing = phone.step("back").step("row 0").service(MusicService.class).mp;
        // Reopening a channel must release even the player that was never loaded.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(idle).getState());

        String tracks = playlist("A a.mp3 100", "B b.mp3 100", "C c.mp3 100");
        // Loading b.mp3 throws, so when A ends the service is expected to skip on to C.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://music.example/radio/b.mp3"), new IOException("no network"));
        phone.app.startService(new Intent(phone.app, MusicService.class).putExtra("source", tracks));
        // The time is still about 51 s into this 300 s playlist, so A has less time left than the
        // 51 s waited.
        phone.step("wait 51");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
        List<Intent> sent = broadcasts();
        assertEquals("A", sent.get(sent.size() - 2).getStringExtra("name"));
        assertEquals("C", sent.get(sent.size() - 1).getStringExtra("name"));
    }

    @Test
    public void trackOnAirFollowsTheTimeOfDayWrappedIntoThePlaylist() throws Exception {
        String tracks = playlist("A a.mp3 100", "B b.mp3 200", "C c.mp3 300");
        // Each case holds the second after noon, then the expected track index, offset and seconds
        // left. The playlist lasts 600 s, so 250 falls 150 s into B, which spans 100 to 300,
        // leaving 50. At 295 and 595 only five seconds of B and C remain, and the service is
        // expected to start the next track from 0, wrapping from C to A.
        int[][] cases = {{250, 1, 150, 50}, {295, 2, 0, 300}, {595, 0, 0, 100}};
        for (int[] c : cases) {
            ServiceController<MusicService> controller =
                    Robolectric.buildService(MusicService.class, new Intent().putExtra("source", tracks)).create();
            timeOfDay(43200 + c[0]);
            MusicService service = controller.startCommand(0, 1).get();
            assertEquals("track at " + c[0], c[1], service.musicnum);
            assertEquals("offset at " + c[0], c[2], service.musictime);
            assertEquals("left at " + c[0], c[3], service.musictimecast);
        }
    }

    @Test
    public void adUrlIsHiddenInEveryBroadcast() throws Exception {
        // This is 50 s into the 200 s playlist, so wait 51 moves from Song to Ad.
        timeOfDay(43200 + 50);
        String tracks = playlist("Song song.mp3 100", "Ad spot_ad.mp3 100");
        Robolectric.buildService(MusicService.class, new Intent().putExtra("source", tracks)).create().startCommand(0, 1);
        phone.step("wait 51");
        phone.app.sendBroadcast(new Intent("broadcastDownloadrRequest").putExtra("goDl", 1));
        phone.step("wait 1");
        List<Intent> sent = broadcasts();
        // The broadcasts are Song, then Ad, then the reply to the download request; both Ad
        // broadcasts carry an empty url, while Song's carries the full address.
        assertEquals(3, sent.size());
        assertEquals("http://music.example/radio/song.mp3", sent.get(0).getStringExtra("url"));
        assertEquals("Ad", sent.get(2).getStringExtra("name"));
        assertEquals("", sent.get(1).getStringExtra("url"));
        assertEquals("", sent.get(2).getStringExtra("url"));
    }
}
