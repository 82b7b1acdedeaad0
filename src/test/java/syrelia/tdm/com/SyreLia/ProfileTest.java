/*
 * Drives the profile screen from the main screen, checking its user fields and both ways back. It
 * then posts the password form to a served answer and checks the posted form and the toast for
 * answers "1", "2", an unknown text and no server at all.
 */
package syrelia.tdm.com.SyreLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ProfileTest extends AppTest {
    @Test
    public void profileShowsTheUserAndBackClosesIt() throws Exception {
        String screen = signedIn().step("tap my_profile").screen();
        assertTrue(screen, screen.contains("nameText: Ali Rezaei\n  userText: ali\n  emailText: ali@example.com"));
        assertTrue(phone.step("back").screen().contains("view_pager"));
        phone.step("tap my_profile").step("tap backFromProfile");
        assertTrue(phone.screen().contains("view_pager") && !phone.screen().contains("nameText"));
        // A back on the main screen empties the stack, which means the app has been left.
        assertTrue(phone.step("back").screens.isEmpty());
    }

    @Test
    public void passwordChangeAnswersOneTwoOrAProblem() throws Exception {
        // An array, so the server's lambda reads the answer the test changes between taps.
        String[] answer = {"1"};
        serve(form -> answer[0]);
        signedIn().step("tap my_profile").step("tap setNewPass");
        phone.step("type pass old").step("type newpass new").step("tap setNewPass");
        assertEquals("new", asked.get(0).get("newpass"));
        assertEquals("ali", asked.get(0).get("user"));
        assertEquals("پسورد شما با موفقیت تغییر یافت", ShadowToast.getTextOfLatestToast());
        // After answer "1" the new-password field is gone, while the setNewPass button remains.
        assertTrue(!phone.screen().contains("newpass:") && phone.screen().contains("setNewPass:"));

        answer[0] = "Service Unavailable";
        phone.step("tap setNewPass").step("tap setNewPass");
        assertEquals("مشکلی در تغییر پسورد به وجود آمد", ShadowToast.getTextOfLatestToast());
        assertTrue(phone.screen().contains("setNewPass:"));

        answer[0] = "2";
        phone.step("tap setNewPass");
        assertEquals("پسورد قدیمی اشتباه وارده شده است", ShadowToast.getTextOfLatestToast());

        // With the server stopped the request fails, and the toast must match the one shown for an
        // unknown answer.
        server.stop(0);
        phone.step("tap setNewPass");
        assertEquals("مشکلی در تغییر پسورد به وجود آمد", ShadowToast.getTextOfLatestToast());
        assertTrue(phone.screen().contains("setNewPass:"));
        // The loading view must be hidden again after the failed request.
        assertTrue(phone.find("loading").getVisibility() != android.view.View.VISIBLE);
    }
}
