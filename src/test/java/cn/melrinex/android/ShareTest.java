/*
 * Drives the product details screen's share bar through every network under Robolectric and checks
 * what reaches the social and shop servers started for the class. Each test builds a fresh details
 * activity from a fixed product, taps share buttons by tag and answers the dialogs that follow
 * through UserSteps. Locale.CHINA is set where the Chinese networks are wanted, and the default is
 * put back to Locale.US after each test. ShopServer.reset runs before each test, so event and link
 * lists hold only that test's requests.
 */
package cn.melrinex.android;

import static cn.melrinex.android.UserSteps.alertMessage;
import static cn.melrinex.android.UserSteps.approveLogin;
import static cn.melrinex.android.UserSteps.await;
import static cn.melrinex.android.UserSteps.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.melrinex.android.util.PrefStore;
import cn.melrinex.android.util.ProductQueryHelper.ProductInfo;

import java.util.Locale;

import oauth.provider.SocialNetwork;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServers;
import stubs.shop.ShopServer;
import stubs.social.SocialServer;

/** Sharing a product from the details' share bar. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * Used as the product title, inside the shared messages and in the share event checked at the
     * end, so one string proves all three agree.
     */
    private static final String TITLE = "Arabica Coffee Beans 1kg";
    /**
     * Expected at the end of every network post and the SMS body, as the share event's Linkurl,
     * and as the first link the shop shortens.
     */
    private static final String LINK = "http://market.example/item/p02";

    /**
     * Started once per class; ShopServer.start returns at once if its server already exists, so a
     * second start is harmless for the shop.
     */
    @BeforeClass
    public static void servers() {
        StubServers.start();
    }

    @Before
    public void reset() {
        // Clearing links restarts short-link numbering, so the first shortening in a test yields
        // /s/1 (links.size() is 1 after the add).
        ShopServer.reset();
    }

    @After
    public void english() {
        // Locale.setDefault is JVM-wide, so tests that set no locale run under Locale.US whatever
        // ran before them.
        Locale.setDefault(Locale.US);
    }

    /**
     * setup() takes the activity through create, start and resume, so the share bar exists when
     * the test taps it; the product travels in the "product" extra.
     */
    private static ProductDetailedInfoActivity details() {
        ProductInfo info = new ProductInfo();
        info.title = TITLE;
        info.link = LINK;
        info.author = "Bean Street";
        info.condition = "new";
        info.inventoriesPrice = "18.50";
        info.inventoriesCurrency = "USD";
        info.time = "2012-05-01T10:00:00.000Z";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductDetailedInfoActivity.class);
        return Robolectric.buildActivity(ProductDetailedInfoActivity.class, intent.putExtra("product", info)).setup().get();
    }

    /**
     * Tags are lower-case network names such as "sina" or "sms"; idling the main looper runs the
     * click's posted work so any dialog is shown before the test looks for it.
     */
    private static void tap(ProductDetailedInfoActivity a, String tag) {
        a.findViewById(R.id.product_share_bar).findViewWithTag(tag).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String lastPost() {
        return SocialServer.POSTS.get(SocialServer.POSTS.size() - 1);
    }

    /**
     * Each network is first refused with a not-logged-in alert, logged in through its OAuth page,
     * then tapped again to post.
     */
    @Test
    public void chineseNetworksLogInFirstThenShareAndUploadTheEvent() throws Exception {
        Locale.setDefault(Locale.CHINA);
        ProductDetailedInfoActivity a = details();
        // Indexed by ordinal, so this order must match the declaration order of SocialNetwork, and
        // more than four values would overrun it.
        int[] names = {R.string.str_tencent, R.string.str_sina, R.string.str_kaixin, R.string.str_renren};
        for (SocialNetwork sn : SocialNetwork.values()) {
            // The tag is the enum name in lower case, e.g. Kaixin gives "kaixin".
            String tag = sn.name().toLowerCase(Locale.ROOT);
            tap(a, tag);
            String name = a.getString(names[sn.ordinal()]);
            // The "_1" placeholder in the resource is replaced by the network's display name.
            assertEquals(a.getString(R.string.str_not_login_social_network).replace("_1", name), alertMessage());
            ok();
            approveLogin(sn);

            tap(a, tag);
            Dialog editor = ShadowDialog.getLatestDialog();
            // Reserved characters reach the network as typed, and an OAuth 1.0a signature over them holds.
            ((EditText) editor.findViewById(R.id.share_message_content)).setText(TITLE + " ~ 100% fresh & ready");
            editor.findViewById(R.id.share_message_ok).performClick();
            // The post goes over the network, so the test polls until the editor closes instead of
            // idling once.
            await(() -> !editor.isShowing());
            assertEquals(a.getString(R.string.str_share_success), ShadowToast.getTextOfLatestToast());
            // The post is passed as the failure message so a mismatch shows what the network
            // received.
            assertTrue(lastPost(), lastPost().contains(TITLE + " ~ 100% fresh & ready") && lastPost().endsWith(LINK));
        }
        // Skips started services until one carries the "share" action.
        Intent upload;
        do upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!"share".equals(upload.getAction()));
        // Robolectric does not run started services by itself, so the captured intent is delivered
        // by hand (flags 0, start id 1).
        Robolectric.buildService(DigmobiService.class, upload).create().startCommand(0, 1);
        await(() -> !ShopServer.events("share").isEmpty());
        // The shop decodes the Base64 fields, so plain TITLE and LINK must come back; only the
        // first share upload is checked.
        assertEquals(TITLE, ShopServer.events("share").get(0).get("product"));
        assertEquals(LINK, ShopServer.events("share").get(0).get("Linkurl"));
    }

    @Test
    public void shareRefusedByTheNetworkKeepsTheEditorOpen() throws Exception {
        Locale.setDefault(Locale.CHINA);
        // A token the social server never issued makes the tap open the editor directly, and the
        // post is then refused.
        PrefStore.saveSetting(RuntimeEnvironment.getApplication(), PrefStore.KEY_SINA_ACCESS_TOKEN, "never-issued");
        ProductDetailedInfoActivity a = details();
        tap(a, "sina");
        Dialog editor = ShadowDialog.getLatestDialog();
        TextView left = editor.findViewById(R.id.share_message_left_words);
        editor.findViewById(R.id.share_message_ok).performClick();
        // The failure text appears in the left-words field, and the editor must stay open for
        // another try.
        await(() -> a.getString(R.string.str_share_failed).equals(left.getText().toString()));
        assertTrue(editor.isShowing());
    }

    @Test
    public void expiredLoginAsksToLogInAgain() throws Exception {
        Locale.setDefault(Locale.CHINA);
        ProductDetailedInfoActivity a = details();
        tap(a, "kaixin");
        ok();
        approveLogin(SocialNetwork.Kaixin);
        String key = PrefStore.KEY_KAIXIN_ACCESS_TOKEN_EXPIRE;
        // The login granted expires_in=86400, i.e. 86,400,000 ms; comparing with 86,000,000 leaves
        // 400,000 ms for the time the test took.
        assertTrue(Long.parseLong(PrefStore.loadSetting(a, key)) > System.currentTimeMillis() + 86_000_000L);
        // One millisecond in the past is enough to make the next tap treat the login as gone.
        PrefStore.saveSetting(a, key, String.valueOf(System.currentTimeMillis() - 1));
        tap(a, "kaixin");
        assertEquals(a.getString(R.string.str_not_login_social_network).replace("_1", a.getString(R.string.str_kaixin)),
                alertMessage());
    }

    @Test
    public void twitterLogsInCapsAt110AndPostsWithShortLink() throws Exception {
        ProductDetailedInfoActivity a = details();
        MainApp app = (MainApp) a.getApplication();
        tap(a, "twitter");
        ok();
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.username)).setText("melrinex");
        EditText password = login.findViewById(R.id.password);
        // The waiting indicator turning GONE marks the end of a login attempt, failed or not.
        View button = login.findViewById(R.id.login_twitter), waiting = login.findViewById(R.id.twitter_Login_waiting);
        password.setText("wrong");
        button.performClick();
        await(() -> waiting.getVisibility() == View.GONE);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(a.getString(R.string.str_login_fail_due_to)));
        assertFalse(app.isTwitterLogin);
        password.setText("secret");
        button.performClick();
        await(() -> app.isTwitterLogin);
        assertFalse(login.isShowing());

        tap(a, "twitter");
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText text = editor.findViewById(R.id.twitter_edit_share);
        // 111 characters is one over the cap of 110, so the too-long alert appears and the editor
        // stays open.
        text.setText("x".repeat(111));
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.str_twitter_message_too_long), alertMessage());
        ok();
        assertTrue(editor.isShowing());
        // A Facebook editor built meanwhile leaves the Twitter editor its own text.
        editor.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        tap(a, "facebook");
        ok();
        tap(a, "facebook");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        tap(a, "twitter");
        // The Twitter editor is one reused dialog, so the text field captured earlier still
        // belongs to it.
        assertSame(editor, ShadowDialog.getLatestDialog());
        text.setText("Great beans");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> a.getString(R.string.str_share_success).equals(ShadowToast.getTextOfLatestToast()));
        // The post is the host, the text and the short link; it is /s/1 because reset emptied the
        // link list.
        assertEquals("api.twitter.com Great beans http://www.shopserver.example/s/1", lastPost());
        assertEquals(LINK, ShopServer.links.get(0));
        // At the cap: Twitter counts the short link as 23 characters, whatever its own length.
        tap(a, "twitter");
        // Exactly 110 characters is accepted; with one space and a short link counted as 23 that
        // makes 134.
        text.setText("y".repeat(110));
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The prefix tells this post from the earlier "Great beans" one; the second shortening
        // gives /s/2.
        await(() -> lastPost().startsWith("api.twitter.com y"));
        assertEquals("api.twitter.com " + "y".repeat(110) + " http://www.shopserver.example/s/2", lastPost());
    }

    @Test
    public void facebookLogsInAndPosts() throws Exception {
        ProductDetailedInfoActivity a = details();
        MainApp app = (MainApp) a.getApplication();
        tap(a, "facebook");
        // Sign-in completes synchronously on OK, so the login state can be checked without
        // waiting.
        ok();
        assertTrue(app.isFacebookLogin());
        // The token must be saved to preferences as well as held by the Facebook object.
        assertEquals(app.getFacebook().getAccessToken(), PrefStore.getFBAccessToken(a));
        tap(a, "facebook");
        ok();
        await(() -> a.getString(R.string.str_share_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void smsOpensTheComposerWithTheProductLink() {
        ProductDetailedInfoActivity a = details();
        tap(a, "sms");
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // No recipient is filled in; the user picks one in the composer.
        assertEquals("smsto:", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").endsWith(" " + LINK));
        // A body starting with a space would mean nothing preceded the link.
        assertFalse(sms.getStringExtra("sms_body").startsWith(" "));
    }
}
