/*
 * Checks the entry flow and the main screen under Robolectric. It covers where the splash leads
 * and how its delay reacts to being left, the bottom bar's pages and exit prompt, and the hints
 * shown when network and GPS are off. It also checks how a location fix reaches request
 * parameters. Results are read from Robolectric shadows: started activities and services, shown
 * dialogs, and the main looper whose clock idleFor advances. Only the location test starts the
 * servers, and it first clears the LocationHelper singleton.
 */
package cn.melrinex.android;

import static cn.melrinex.android.UserSteps.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.melrinex.android.location.LocationHelper;
import cn.melrinex.android.util.ActionHelper;
import cn.melrinex.android.util.PrefStore;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.StubServers;
import stubs.shop.ShopServer;

/** The splash, the main screen and the location. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Builds a fresh splash and moves the looper clock three seconds so its delayed step runs. It
     * returns the class of the activity that was started, and the splash must also have finished
     * itself.
     */
    private static String splashTarget() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void splashOpensFirstRunThenMainScreen() {
        assertEquals(FirstTimeShowActivity.class.getName(), splashTarget());
        // Once the first-launch flag is cleared, the same splash goes straight to the main screen.
        PrefStore.setIsFirstLaunch(RuntimeEnvironment.getApplication(), false);
        assertEquals(MainActivity.class.getName(), splashTarget());
    }

    @Test
    public void splashLeftOpensNothingAndWaitsAgainWhenBack() {
        // Timing trace: one second passes while the splash is shown, then it is stopped and three
        // more seconds pass. Nothing is started in that time, so the pending step does not run
        // while the splash is away.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        splash.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        // After coming back, two seconds are not enough but a third is. The splash restarts its
        // full three-second wait rather than finishing the one second that was left.
        splash.restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(FirstTimeShowActivity.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bottomBarSwitchesPagesAndBackAsksBeforeExit() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        TextView title = (TextView) main.findViewById(R.id.main_title_text);
        ViewGroup content = (ViewGroup) main.findViewById(R.id.view_content);
        assertEquals(main.getString(R.string.str_main_scan), title.getText().toString());
        // The tags end on scan, the start page, so the first click already switches away from it.
        // Every click must leave exactly one new child in view_content.
        String[] tags = {"bookmark", "enter", "history", "more", "scan"};
        int[] titles = {R.string.str_main_bookmark, R.string.str_main_search, R.string.str_main_history,
                R.string.str_main_more, R.string.str_main_scan};
        View previous = content.getChildAt(0);
        for (int i = 0; i < tags.length; i++) {
            main.findViewById(R.id.navigate_bar).findViewWithTag(tags[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(main.getString(titles[i]), title.getText().toString());
            assertEquals(1, content.getChildCount());
            // Identity check: each switch must put a different view in place, even when returning
            // to scan.
            assertTrue(tags[i], content.getChildAt(0) != previous);
            previous = content.getChildAt(0);
        }
        // Back on the main screen asks before leaving. The negative button keeps the activity, and
        // the positive one finishes it.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.str_exit_melrinex), shadowOf(exit).getMessage().toString());
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void startHintsAtMissingNetworkAndGps() {
        Context app = RuntimeEnvironment.getApplication();
        // No active network and GPS switched off. Building the activity alone must show both
        // hints, the network one before the GPS one.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        List<String> messages = new ArrayList<String>();
        // Collects the message of every dialog shown, for comparison with the expected pair in
        // that order.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            messages.add(shadowOf((AlertDialog) dialog).getMessage().toString());
        }
        assertEquals(Arrays.asList(main.getString(R.string.str_network_hint), main.getString(R.string.str_gps_enable)), messages);
    }

    @Test
    public void locationUpdateIsStoredAndSentWithTheNextRequests() throws Exception {
        // LocationHelper is a process-wide singleton: drop the one an earlier test's application made.
        Field instance = LocationHelper.class.getDeclaredField("mInstance");
        // Reflection reaches the private static field. Clearing it must happen before MainActivity
        // is built below, or the earlier instance would be reused.
        instance.setAccessible(true);
        instance.set(null, null);
        StubServers.start();
        ShopServer.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // A GPS fix at latitude 31.23 and longitude 121.47 is delivered through the location
        // manager. Idling lets the app's listener receive it.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(31.23);
        location.setLongitude(121.47);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        // The shared query string for requests must now carry both values, longitude before
        // latitude.
        String query = ActionHelper.commonQueryString(controller.get());
        assertTrue(query, query.contains("&Longitude=121.47&Latitude=31.23&"));
        // The version check that the main screen asked for at its start sends them as well.
        Robolectric.buildService(DigmobiService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // await repeats the check until ShopServer has logged the update request the service sent.
        await(() -> !ShopServer.events("update").isEmpty());
        assertEquals("121.47", ShopServer.events("update").get(0).get("Longitude"));
        assertEquals("31.23", ShopServer.events("update").get(0).get("Latitude"));
        controller.pause().stop().destroy();
    }
}
