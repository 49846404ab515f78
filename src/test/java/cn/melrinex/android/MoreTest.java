/*
 * Exercises the More page of the main screen: its list rows, the sub-pages they flip to, the
 * version-check and client-id rows, and sending feedback. openMore must run first, because the
 * other helpers read the main, flipper and list fields it fills. Sub-pages share a ViewFlipper
 * with the list. Back on a sub-page flips to the list, while back with the list showing raises the
 * exit prompt.
 */
package cn.melrinex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.melrinex.android.util.PrefStore;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.shop.ShopServer;

/** The More page. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {
    /**
     * These three fields are filled by openMore and read by the helpers and tests afterwards.
     */
    private MainActivity main;
    private ViewFlipper flipper;
    private ListView list;

    private void openMore() {
        main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.navigate_bar).findViewWithTag("more").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        flipper = (ViewFlipper) main.findViewById(R.id.setting_flipper);
        list = (ListView) main.findViewById(R.id.more_list);
    }

    private void row(int position) {
        // getView builds a fresh row for the click. The position is also passed as the id the
        // list's listener receives.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private String title() {
        return ((TextView) main.findViewById(R.id.main_title_text)).getText().toString();
    }

    private void back() {
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void eachRowDoesWhatItSaysAndBackReturnsToTheList() {
        PrefStore.setClientId(RuntimeEnvironment.getApplication(), "client-42");
        openMore();
        // Rows 0, 2 and 3 open sub-pages. Each is matched to its title and to a view only that
        // page holds.
        int[] rows = {0, 2, 3};
        int[] titles = {R.string.str_more_setting, R.string.str_more_feedback, R.string.str_more_about};
        int[] pageIds = {R.id.search_country, R.id.feedback_send, R.id.about};
        for (int i = 0; i < rows.length; i++) {
            row(rows[i]);
            assertEquals(main.getString(titles[i]), title());
            assertNotNull(flipper.getCurrentView().findViewById(pageIds[i]));
            // Taken before back, so the check afterwards can prove back showed no new dialog.
            Dialog before = ShadowDialog.getLatestDialog();
            back();
            assertSame(list, flipper.getCurrentView());
            assertEquals(main.getString(R.string.str_main_more), title());
            assertSame("back on a sub-page asks nothing", before, ShadowDialog.getLatestDialog());
        }
        // Row 1 starts the version check as a service and leaves the list showing.
        row(1);
        Intent service = shadowOf(main).getNextStartedService();
        assertEquals("check_new_version", service.getAction());
        assertEquals(DigmobiService.class.getName(), service.getComponent().getClassName());
        assertSame(list, flipper.getCurrentView());
        // Row 4 shows a dialog holding the stored client id.
        row(4);
        Dialog id = ShadowDialog.getLatestDialog();
        assertTrue(id.isShowing());
        assertTrue(((TextView) id.findViewById(R.id.client_id)).getText().toString().contains("client-42"));
        id.dismiss();
        // With that dialog dismissed and the list showing, back reaches the main screen's exit
        // prompt.
        back();
        assertEquals(main.getString(R.string.str_exit_melrinex),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    /**
     * Fills both fields and taps send, which must show the wait bar. It then polls for at most 500
     * rounds of 20 ms, about ten seconds, until the bar hides when the reply is handled.
     */
    private void send(String message, String contact) throws InterruptedException {
        ((EditText) main.findViewById(R.id.feedback_msg)).setText(message);
        ((EditText) main.findViewById(R.id.feedback_contact)).setText(contact);
        main.findViewById(R.id.feedback_send).performClick();
        View waitBar = main.findViewById(R.id.feedback_wait_bar);
        assertEquals(View.VISIBLE, waitBar.getVisibility());
        for (int i = 0; i < 500 && waitBar.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void feedbackReachesTheServerAndARefusedOneSaysSo() throws InterruptedException {
        // This class has no setup methods, so ShopServer is started and reset here.
        ShopServer.start();
        ShopServer.reset();
        openMore();
        row(2);
        // Its Base64 form holds a '+', which must reach the server as typed; the request goes over TLS.
        send("Good value >= price", "me@example.com");
        List<Map<String, String>> sent = ShopServer.events("feedback");
        assertEquals(1, sent.size());
        // The server receives the message and the contact joined by a newline in one feedback
        // field, over https.
        assertEquals("Good value >= price\nme@example.com", sent.get(0).get("feedback"));
        assertEquals("https", sent.get(0).get("scheme"));
        assertEquals("Send feedback success!", ShadowToast.getTextOfLatestToast());
        // A successful send returns to the list.
        assertSame(list, flipper.getCurrentView());

        row(2);
        // Empty fields are refused with a failure toast and no new recorded request. The page
        // stays open with the send button enabled for another try.
        send("", "");
        assertEquals("Send feedback failed!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShopServer.events("feedback").size());
        assertEquals(main.getString(R.string.str_more_feedback), title());
        assertTrue(main.findViewById(R.id.feedback_send).isEnabled());
    }
}
