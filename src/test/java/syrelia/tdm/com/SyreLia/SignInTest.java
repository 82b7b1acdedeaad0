/*
 * Checks sign-in through LoginActivity against answers from AppTest's fake server. A stored user
 * lands on MainActivityFull, and an empty field or a refused login stays put. The liked-music sync
 * fills the DatabaseHelper music table and clears the logedInNow flag.
 */
package syrelia.tdm.com.SyreLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import classes.Music;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppTest {
    SharedPreferences prefs() {
        return phone.app.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
    }

    @Test
    public void signInStoresTheUserOpensMainAndSyncsLikedMusics() throws Exception {
        // Only password 1234 logs in and only user ali gets liked musics; every other request gets
        // "0", the refusal answer.
        serve(form -> form.containsKey("login") && form.get("pass").equals("1234")
                ? "{\"user\":\"ali\",\"name\":\"Ali Rezaei\",\"email\":\"ali@example.com\"}"
                : form.containsKey("getMyLikedMusics") && form.get("user").equals("ali")
                ? "{\"sounds\":[{\"id\":\"12\",\"title\":\"Blue\",\"url\":\"liked/b.mp3\",\"time\":\"35\"},"
                + "{\"id\":\"7\",\"title\":\"Baran\",\"url\":\"liked/a.mp3\",\"time\":\"40\"}]}" : "0");
        phone.launch().step("type loginUser ali").step("type loginPass 1234").step("tap login");
        assertTrue(phone.activity() instanceof MainActivityFull);
        assertEquals("Ali Rezaei", prefs().getString("name", null));
        assertEquals("ali@example.com", prefs().getString("email", null));
        // The flag is read with default true, so only a stored false passes.
        assertFalse(prefs().getBoolean("logedInNow", true));
        List<Music> musics = new DatabaseHelper(phone.app).getMusicList();
        assertEquals(2, musics.size());
        // Musics keep the answer's order, and relative urls gain the radio host prefix.
        assertEquals(12, musics.get(0).id);
        assertEquals("http://radio.musicsite.example/radio/liked/a.mp3", musics.get(1).url);
        assertEquals(40, musics.get(1).time);
    }

    @Test
    public void emptyFieldOrRefusedSignInToastsAndStays() throws Exception {
        serve(form -> "0");
        phone.launch().step("type loginUser ali").step("tap login");
        // With the password missing, no request is sent at all.
        assertTrue(asked.isEmpty());
        assertEquals("نام کاربری و رمز عبور را وارد کنید", ShadowToast.getTextOfLatestToast());
        phone.step("type loginPass wrong").step("tap login");
        assertEquals("ali", asked.get(0).get("user"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ورود ناموفق"));
        assertTrue(phone.activity() instanceof LoginActivity);
        assertFalse(prefs().contains("user"));
    }

    @Test
    public void tooShortLikedMusicsAnswerStoresNothing() throws Exception {
        serve(form -> "{\"sounds\":[]}");
        // With the flag set before sign-in, the app is expected to sync liked musics, and the
        // first request shows this by asking for user ali.
        prefs().edit().putBoolean("logedInNow", true).commit();
        signedIn();
        assertEquals("ali", asked.get(0).get("user"));
        assertTrue(new DatabaseHelper(phone.app).getMusicList().isEmpty());
        assertFalse(prefs().getBoolean("logedInNow", true));
    }
}
