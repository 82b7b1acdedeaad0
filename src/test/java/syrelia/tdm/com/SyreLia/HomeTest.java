/*
 * Checks the launcher path: app start leaves logs under the two SDK tags, and a stored user
 * reaches MainActivityFull with HomeFragment in R.id.frame and the action bar hidden. It also
 * checks that the tab row follows taps and swipes.
 */
package syrelia.tdm.com.SyreLia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class HomeTest extends AppTest {
    @Test
    public void appStartInitialisesAdAndPushSdks() throws Exception {
        phone.launch();
        assertTrue(phone.app instanceof SyreLia);
        assertFalse(ShadowLog.getLogsForTag("Tapsell").isEmpty());
        assertFalse(ShadowLog.getLogsForTag("OneSignal").isEmpty());
    }

    @Test
    public void storedUserGoesToMainScreenWithHomeInItsFrame() throws Exception {
        signedIn();
        AppCompatActivity main = (AppCompatActivity) phone.activity();
        assertTrue(main instanceof MainActivityFull);
        assertFalse(main.getSupportActionBar().isShowing());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof HomeFragment);
    }

    @Test
    public void tabsAndSwipesShowAndMarkTheirPage() throws Exception {
        String screen = signedIn().screen();
        // The pager opens on page 1, the bikalam page, and its tab carries the tab_selected
        // background.
        assertTrue(screen, screen.contains("bikalam: [tab_selected]") && screen.contains("view_pager: page 1"));
        screen = phone.step("tap khareji").screen();
        assertTrue(screen, screen.contains("khareji: [tab_selected]") && screen.contains("view_pager: page 0"));
        // A deselected tab shows the tabs background, and the title shown is page 0's channel
        // string.
        assertTrue(screen, screen.contains("bikalam: [tabs]") && screen.contains("channelTitle: رادیو خارجی"));
        // Page 2 is the irani page, so the mark moves to its tab.
        screen = phone.step("swipe view_pager 2").screen();
        assertTrue(screen, screen.contains("irani: [tab_selected]") && screen.contains("khareji: [tabs]"));
    }
}
