/*
 * Checks the settings page reached from the More tab: which social network rows the default locale
 * shows, logging in and resetting a network's stored token, and the search country choice.
 * settings opens a fresh MainActivity and walks to the page, caption reads a row's title, and
 * click clicks a row and idles the main looper. The login steps and dialog checks come from
 * UserSteps.
 */
package cn.melrinex.android;

import static cn.melrinex.android.UserSteps.alertMessage;
import static cn.melrinex.android.UserSteps.approveLogin;
import static cn.melrinex.android.UserSteps.await;
import static cn.melrinex.android.UserSteps.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.melrinex.android.util.PrefStore;
import cn.melrinex.android.view.CountryDialog;
import cn.melrinex.android.view.TwitterDialog;

import java.util.Arrays;
import java.util.Locale;

import oauth.provider.SocialNetwork;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServers;
import stubs.shop.ShopServer;

/** The settings page, reached from the More page. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @BeforeClass
    public static void servers() {
        // The servers start once for the whole class.
        StubServers.start();
    }

    @After
    public void english() {
        // Locale.setDefault changes the default for the whole JVM, so a test that switches to
        // China would otherwise carry it into later tests.
        Locale.setDefault(Locale.US);
    }

    private static MainActivity settings() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.navigate_bar).findViewWithTag("more").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView more = (ListView) main.findViewById(R.id.more_list);
        // The first row of the More list opens settings; the clicked view is passed as null.
        more.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static String caption(MainActivity main, int row) {
        // The row id names the row's container; its title is the list_item_1_caption child.
        return ((TextView) main.findViewById(row).findViewById(R.id.list_item_1_caption)).getText().toString();
    }

    private static void click(MainActivity main, int row) {
        main.findViewById(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void localeChoosesTheNetworksListed() {
        MainActivity main = settings();
        // Under the US locale only the world group shows, with Facebook and Twitter rows, and the
        // China group is gone.
        assertEquals(View.GONE, main.findViewById(R.id.china_community).getVisibility());
        assertTrue(main.findViewById(R.id.setting_twitter).isShown());
        assertEquals(main.getString(R.string.str_facebook), caption(main, R.id.setting_facebook));
        assertEquals(main.getString(R.string.str_twitter), caption(main, R.id.setting_twitter));

        // settings() builds a new MainActivity, which is created under the China locale set here.
        Locale.setDefault(Locale.CHINA);
        main = settings();
        assertEquals(View.GONE, main.findViewById(R.id.world_community).getVisibility());
        // rows and names are paired by index.
        int[] rows = {R.id.setting_tencent, R.id.setting_sina, R.id.setting_kaixin, R.id.setting_renren};
        int[] names = {R.string.str_tencent, R.string.str_sina, R.string.str_kaixin, R.string.str_renren};
        for (int i = 0; i < rows.length; i++) {
            assertTrue(main.findViewById(rows[i]).isShown());
            assertEquals(main.getString(names[i]), caption(main, rows[i]));
        }
    }

    @Test
    public void chineseRowLogsInThenResetLogsInAgain() throws Exception {
        Locale.setDefault(Locale.CHINA);
        MainActivity main = settings();
        MainApp app = (MainApp) main.getApplication();
        click(main, R.id.setting_tencent);
        approveLogin(SocialNetwork.Tencent);
        // The first access token is kept to show that the later login stores a different one.
        String first = PrefStore.loadSetting(main, PrefStore.KEY_TENCENT_ACCESS_TOKEN);

        click(main, R.id.setting_tencent);
        String tencent = main.getString(R.string.str_tencent);
        // Clicking a network that is already logged in asks to reset; the confirm text has "_1"
        // replaced by the network's name.
        assertEquals(main.getString(R.string.str_reset_accesstoken).replace("_1", tencent), alertMessage());
        ok();
        // Confirming logs out and clears the token secret to an empty string; a second approval
        // then stores a new access token.
        assertFalse(app.isLogin(SocialNetwork.Tencent));
        assertEquals("", PrefStore.loadSetting(main, PrefStore.KEY_TENCENT_TOKEN_SECRET));
        approveLogin(SocialNetwork.Tencent);
        assertNotEquals(first, PrefStore.loadSetting(main, PrefStore.KEY_TENCENT_ACCESS_TOKEN));
    }

    @Test
    public void facebookAndTwitterRowsLogInAndReset() throws Exception {
        MainActivity main = settings();
        MainApp app = (MainApp) main.getApplication();
        click(main, R.id.setting_facebook);
        // The Facebook row logs in without any approval step in the test.
        String first = PrefStore.getFBAccessToken(main);
        assertTrue(app.isFacebookLogin());
        click(main, R.id.setting_facebook);
        assertEquals(main.getString(R.string.str_reset_accesstoken).replace("_1", main.getString(R.string.str_facebook)),
                alertMessage());
        ok();
        // Resetting Facebook leaves it logged in with a new token, unlike Tencent.
        assertTrue(app.isFacebookLogin());
        assertNotEquals(first, PrefStore.getFBAccessToken(main));

        click(main, R.id.setting_twitter);
        TwitterDialog login = (TwitterDialog) ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.username)).setText("melrinex");
        ((EditText) login.findViewById(R.id.password)).setText("secret");
        // Logging in through the Twitter dialog sets isTwitterLogin some time after the click,
        // hence the wait.
        login.findViewById(R.id.login_twitter).performClick();
        await(() -> app.isTwitterLogin);
        click(main, R.id.setting_twitter);
        assertEquals(main.getString(R.string.str_reset_accesstoken).replace("_1", main.getString(R.string.str_twitter)),
                alertMessage());
        ok();
        // Resetting Twitter logs out, empties the stored token and opens the login dialog again.
        assertFalse(app.isTwitterLogin);
        assertEquals("", PrefStore.getTwitterAccessToken(main));
        assertTrue(ShadowDialog.getLatestDialog() instanceof TwitterDialog);
    }

    @Test
    public void chosenCountryIsShownAndSentWithTheNextSearch() throws Exception {
        MainActivity main = settings();
        TextView detail = (TextView) main.findViewById(R.id.search_country).findViewById(R.id.list_item_2_detail);
        // The detail text ends with the country name, United States by default here.
        assertTrue(detail.getText().toString().endsWith(main.getString(R.string.str_country_united_states)));
        click(main, R.id.search_country);
        CountryDialog picker = (CountryDialog) ShadowDialog.getLatestDialog();
        // The dialog's list is the first child of its content frame; the row for "DE" is found by
        // its index in COUNTRY_ARRAY.
        ListView list = (ListView) ((android.view.ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        int de = Arrays.asList(CountryDialog.COUNTRY_ARRAY).indexOf("DE");
        list.performItemClick(null, de, de);
        shadowOf(Looper.getMainLooper()).idle();
        // Picking a country closes the dialog and updates the settings row.
        assertFalse(picker.isShowing());
        assertTrue(detail.getText().toString().endsWith(main.getString(R.string.str_country_german)));

        // Reset here so this search's query is ShopServer's first "queryproduct" event.
        ShopServer.reset();
        main.findViewById(R.id.navigate_bar).findViewWithTag("enter").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) main.findViewById(R.id.enter_code)).setText("Kaffeebohnen");
        main.findViewById(R.id.search).performClick();
        Intent search = shadowOf(main).getNextStartedActivity();
        Robolectric.buildActivity(SearchingActivity.class, search).setup();
        await(() -> !ShopServer.events("queryproduct").isEmpty());
        // The query carries the chosen country code.
        assertEquals("DE", ShopServer.events("queryproduct").get(0).get("country"));
    }
}
