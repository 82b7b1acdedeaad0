/*
 * Walks the liked-musics screen end to end with 30-second tracks. It checks the empty list first,
 * then three stored rows, then playing row 2, which wraps to row 0 after its 30 seconds. It then
 * selects row 1 by broadcast, with no new service start, and reopens the screen from the
 * notification.
 */
package syrelia.tdm.com.SyreLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import classes.Music;

import org.junit.Test;

public class LikedMusicsTest extends AppTest {
    @Test
    public void tapPlaysARowThenTheNextAndWrapsWhileATapSelects() throws Exception {
        tracksLast(30);
        String screen = signedIn().step("tap liked_musics").screen();
        // With no rows, the list line ends right after its mark.
        assertTrue(screen, screen.contains("musicList: [page]\n") && !screen.contains("row 0"));
        phone.step("back");
        DatabaseHelper db = new DatabaseHelper(phone.app);
        // The rows are inserted after leaving the screen, because Mymusics reads the table only in
        // onCreate.
        for (int i = 0; i < 3; i++) db.insert(new Music(20 + i, "Song" + i, "http://radio.musicsite.example/radio/" + i + ".mp3", 30));

        screen = phone.step("tap liked_musics").step("row 2").step("wait 1").screen();
        assertTrue(screen, screen.contains("row 2: Song2 30 [bottomTabSelected]") && screen.contains("/ Song2"));
        assertEquals("syrelia_channel_02", phone.latestNotification().getChannelId());
        LikedMusicService service = phone.service(LikedMusicService.class);
        screen = phone.step("wait 30").screen();
        // Once row 2's 30 seconds pass, play wraps to row 0, and row 2 loses both its time and its
        // mark.
        assertTrue(screen, screen.contains("row 0: Song0 30 [bottomTabSelected]") && screen.contains("row 2: Song2\n"));

        int started = phone.startId;
        screen = phone.step("row 1").step("wait 1").screen();
        assertTrue(screen, screen.contains("row 1: Song1 30 [bottomTabSelected]") && screen.contains("row 0: Song0\n"));
        // An unchanged startId shows that the tap while playing was a broadcast, not a new service
        // start.
        assertEquals(started, phone.startId);
        assertSame(service, phone.service(LikedMusicService.class));

        screen = phone.step("wait 5").step("back").step("notification").screen();
        // When reopened from the notification's intent, Mymusics asks for a report with goDl, so
        // row 1 is marked without any tap.
        assertTrue(screen, screen.contains("[Mymusics]") && screen.contains("row 1: Song1 25 "));
    }
}
