/*
 * Drives the first-run registration screen through its dialogs under Robolectric, with ShopServer
 * answering the app's requests. StubServers starts once for the class. Before each test,
 * ShopServer is reset and the phone is given the permission and a fixed device id. The press
 * helper clicks a dialog button and pumps the main looper until a new dialog that is not a
 * progress dialog shows. Each test walks an agree, retry or decline path this way, then checks
 * PrefStore and the requests ShopServer recorded.
 */
package cn.melrinex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import cn.melrinex.android.util.PrefStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServers;
import stubs.shop.ShopServer;

/** First-run registration against the shop stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    /**
     * Runs once before any test, and the servers stay up across tests. Per-test server state is
     * therefore reset in installer instead.
     */
    @BeforeClass
    public static void servers() {
        StubServers.start();
    }

    @Before
    public void installer() {
        // Resets ShopServer before each test, since some tests leave its down or stalled flag set.
        ShopServer.reset();
        Application app = RuntimeEnvironment.getApplication();
        // The installer's part: the permission granted and a device id the phone reports.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The agree test expects this exact id to arrive at the server as the IMEI field of the
        // appclientid request.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
    }

    /** Presses a button of the dialog on screen and waits for the next dialog that is no progress dialog. */
    private static AlertDialog press(int which) throws InterruptedException {
        // Captured before the click so the loop can tell a newly shown dialog from the one whose
        // button was pressed.
        Dialog before = ShadowDialog.getLatestDialog();
        ((AlertDialog) before).getButton(which).performClick();
        // Up to 1000 rounds that sleep ten seconds in all. Idling alone is not enough because the
        // reply can arrive from another thread, and the sleep gives it time to post back.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog d = ShadowDialog.getLatestDialog();
            // Progress dialogs shown while a request runs are skipped, so the result is the next
            // dialog the user must answer.
            if (d != before && d.isShowing() && !(d instanceof ProgressDialog)) return (AlertDialog) d;
            // Returns null when the pressed dialog closed and nothing replaced it, as when
            // declining ends the activity.
            if (!before.isShowing() && d == before) return null;
            Thread.sleep(10);
        }
        // Fails the test once the loop runs out instead of hanging.
        throw new AssertionError("no dialog followed");
    }

    @Test
    public void agreeingRegistersTheDeviceAndOpensTheMainScreen() throws Exception {
        // setupActivity runs the activity to resumed, so its greeting dialog is already the latest
        // one for press to act on.
        FirstTimeShowActivity activity = Robolectric.setupActivity(FirstTimeShowActivity.class);
        // Agreeing sends the registration. The next dialog shows the client id the server gave.
        AlertDialog almostDone = press(DialogInterface.BUTTON_POSITIVE);
        String id = PrefStore.getClientId(activity);
        // The stored id must be 1 to 40 lowercase hex digits. The id is also the assertion
        // message, so a failure shows it.
        assertTrue(id, id.matches("[0-9a-f]{1,40}"));
        assertEquals(id, ((TextView) almostDone.findViewById(R.id.greeting_text)).getText().toString().trim());
        assertEquals("356938035643809", ShopServer.events("appclientid").get(0).get("IMEI"));
        // The registration request must have gone over https.
        assertEquals("https", ShopServer.events("appclientid").get(0).get("scheme"));
        // A successful registration clears the first-launch flag, so the splash later goes
        // straight to the main screen.
        assertFalse(PrefStore.isFirstLaunch(activity));

        AlertDialog congratulations = press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getText(R.string.str_congratulations).toString(),
                ((TextView) congratulations.findViewById(R.id.greeting_text)).getText().toString());
        // Clicked directly and idled once, since no dialog follows. The idle lets the click start
        // MainActivity and finish this screen.
        congratulations.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serverFailureOffersRetry() throws Exception {
        // With the server down, registration fails and a retry dialog appears in place of the
        // greeting.
        ShopServer.down = true;
        FirstTimeShowActivity activity = Robolectric.setupActivity(FirstTimeShowActivity.class);
        AlertDialog retry = press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.str_fetch_clientid_fail), shadowOf(retry).getMessage().toString());
        // Nothing is stored on failure: the id stays empty and the first-launch flag stays set.
        assertEquals("", PrefStore.getClientId(activity));
        assertTrue(PrefStore.isFirstLaunch(activity));

        // Pressing positive on the retry dialog repeats the request, which the server now answers.
        ShopServer.down = false;
        AlertDialog almostDone = press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(PrefStore.getClientId(activity),
                ((TextView) almostDone.findViewById(R.id.greeting_text)).getText().toString().trim());
    }

    @Test
    public void stalledServerTimesOutIntoRetry() throws Exception {
        // A stalled server never answers, so only the app's own timeout can turn the wait into the
        // retry dialog.
        ShopServer.stalled = true;
        FirstTimeShowActivity activity = Robolectric.setupActivity(FirstTimeShowActivity.class);
        Dialog greeting = ShadowDialog.getLatestDialog();
        ((AlertDialog) greeting).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Up to 300 rounds of 100 ms, about 30 seconds, which leaves room for the timeout. The
        // loop breaks instead of failing, so the assertion below reports whatever is showing.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != greeting && d.isShowing() && !(d instanceof ProgressDialog)) break;
            Thread.sleep(100);
        }
        assertEquals(activity.getString(R.string.str_fetch_clientid_fail),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void decliningOrGivingUpClosesTheApp() throws Exception {
        FirstTimeShowActivity activity = Robolectric.setupActivity(FirstTimeShowActivity.class);
        // Declining closes the greeting with no follow-up dialog, finishes the activity and sends
        // no request.
        assertNull(press(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(activity.isFinishing());
        assertTrue(ShopServer.events.isEmpty());

        // Second case: registration fails, then the retry dialog is declined. The activity
        // finishes and the first-launch flag stays set.
        ShopServer.down = true;
        activity = Robolectric.setupActivity(FirstTimeShowActivity.class);
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(press(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(activity.isFinishing());
        assertTrue(PrefStore.isFirstLaunch(activity));
    }
}
