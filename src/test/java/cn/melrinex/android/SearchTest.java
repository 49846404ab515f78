/*
 * Checks the search flow from the main screen's enter page to the results list, with ShopServer
 * answering the queries. search types text, presses search and builds SearchingActivity from the
 * intent the main screen started, after which tests poll with await until the list or a dialog
 * reaches the expected state. Rows are read through the list adapter with row, text and image, and
 * history reads the single SearchTable row. browseUploaded runs the DigmobiService start that
 * opening a product queues and returns what ShopServer recorded. ShopServer's recorded events and
 * flags are the state every test inspects.
 */
package cn.melrinex.android;

import static cn.melrinex.android.UserSteps.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.melrinex.android.database.SearchTable;
import cn.melrinex.android.util.PrefStore;
import cn.melrinex.android.util.ProductQueryHelper.ProductInfo;
import cn.melrinex.android.view.SearchingView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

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

/** Typed search, voice search and the search results, against the shop stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @BeforeClass
    public static void servers() {
        // The servers are started once for the whole class; each test then only resets ShopServer.
        StubServers.start();
    }

    @Before
    public void reset() {
        // Tests read ShopServer.events by index from 0 and one test sets ShopServer.down, so every
        // test starts from a reset server.
        ShopServer.reset();
    }

    private static MainActivity enterPage() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Idling before and after the tab click lets posted layout and page-switch work run, so
        // the enter page's views exist when tests look them up.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.navigate_bar).findViewWithTag("enter").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Types on the enter page, presses search and opens the results screen the main screen asked for. */
    private static SearchingActivity search(String typed, int type) {
        MainActivity main = enterPage();
        ((EditText) main.findViewById(R.id.enter_code)).setText(typed);
        main.findViewById(R.id.search).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // getIntExtra returns 0 when TYPE is missing, so a missing extra fails here unless 0 is
        // expected.
        assertEquals(type, intent.getIntExtra(SearchingActivity.TYPE, 0));
        return Robolectric.buildActivity(SearchingActivity.class, intent).setup().get();
    }

    private static View row(ListView list, int position) {
        // A null convert view makes the adapter inflate a fresh row, so the view returned is not
        // the one on screen; it still carries the row's texts and images and serves as the clicked
        // view.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(ListView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    private static Bitmap image(ListView list, int position) {
        // The product image is read from the row view's background, which must be a BitmapDrawable
        // for the cast.
        return ((BitmapDrawable) row(list, position).findViewById(R.id.product_image).getBackground()).getBitmap();
    }

    private static Cursor history(Activity activity) {
        Cursor c = SearchTable.queryAll(((MainApp) activity.getApplication()).getDataBase());
        // Every test that reads history expects exactly one row, even after several queries for
        // the same keywords.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        return c;
    }

    /** Runs the browse upload that opening a product asked the service for; returns what the server kept. */
    private static Map<String, String> browseUploaded() throws InterruptedException {
        // Other service starts may be queued ahead of the upload, so starts are skipped until one
        // with action "search" is found; one must be queued.
        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!"search".equals(upload.getAction())) upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Builds the service from that intent and delivers it with flags 0 and start id 1; the
        // upload reaches ShopServer some time later, hence the wait on its "browsehistroy" events.
        Robolectric.buildService(DigmobiService.class, upload).create().startCommand(0, 1);
        await(() -> !ShopServer.events("browsehistroy").isEmpty());
        return ShopServer.events("browsehistroy").get(0);
    }

    @Test
    public void emptyInputAsksForKeywords() {
        MainActivity main = enterPage();
        // With the field left empty, search must stop at a dialog and start nothing.
        main.findViewById(R.id.search).performClick();
        assertEquals(main.getString(R.string.str_enter_suitable_keywords),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void keywordsArePagedRecordedAndOpenDetails() throws Exception {
        // The leading and trailing spaces are trimmed: both queries and the history keyword see
        // "Coffee".
        SearchingActivity activity = search("  Coffee ", SearchingActivity.TYPE_INPUT);
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        String loadMore = activity.getString(R.string.str_load_more);
        // The first page is 8 products plus a ninth row, at index 8, titled with the load-more
        // text.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 9
                && text(list, 8, R.id.product_title).equals(loadMore));
        assertEquals("Arabica Coffee Beans 1kg", text(list, 0, R.id.product_title));
        assertEquals(activity.getString(R.string.str_seller) + " Bean Street", text(list, 0, R.id.author_name));
        assertEquals("18.50 USD", text(list, 0, R.id.price));
        // Each product image must be a different object from the load-more row's image and 64
        // pixels wide.
        for (int i = 0; i < 8; i++) {
            assertNotSame(image(list, 8), image(list, i));
            assertEquals(64, image(list, i).getWidth());
        }

        // Clicking the load-more row fetches the next page; the list then holds 11 products and a
        // disabled no-more row at index 11.
        list.performItemClick(row(list, 8), 8, 8);
        String noMore = activity.getString(R.string.str_no_more_products);
        await(() -> list.getAdapter().getCount() == 12 && text(list, 11, R.id.product_title).equals(noMore));
        assertFalse(list.getAdapter().isEnabled(11));
        List<Map<String, String>> asked = ShopServer.events("queryproduct");
        assertEquals(Arrays.asList("Coffee", "Coffee"), Arrays.asList(asked.get(0).get("q"), asked.get(1).get("q")));
        // The second query asks from startIndex "9", one past the load-more row's position 8.
        assertEquals("9", asked.get(1).get("startIndex"));
        // Two queries but one history row, so paging does not record the search again.
        Cursor c = history(activity);
        assertEquals("Coffee", c.getString(c.getColumnIndex(SearchTable.KEYWORD)));
        assertEquals(SearchTable.TYPE_INPUT, c.getInt(c.getColumnIndex(SearchTable.TYPE)));

        // Opening a product passes its ProductInfo to the details screen as the "product" extra
        // and queues the browse upload, which carries the title, the query keywords and the
        // product's link.
        list.performItemClick(row(list, 0), 0, 0);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProductDetailedInfoActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("Arabica Coffee Beans 1kg", ((ProductInfo) details.getParcelableExtra("product")).title);
        Map<String, String> browse = browseUploaded();
        assertEquals("Arabica Coffee Beans 1kg", browse.get("product"));
        assertEquals("Coffee", browse.get("q"));
        assertEquals("http://market.example/item/p02", browse.get("Linkurl"));
    }

    @Test
    public void barcodeIsSearchedAsSentAndRecordedAsScan() throws Exception {
        SearchingActivity activity = search("9780201379624", SearchingActivity.TYPE_SCAN);
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        String noMore = activity.getString(R.string.str_no_more_products);
        // One product and a no-more row; the barcode reaches ShopServer unchanged and the history
        // row is typed as a scan.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2
                && text(list, 1, R.id.product_title).equals(noMore));
        assertEquals("Patterns of Object Design", text(list, 0, R.id.product_title));
        assertEquals("9780201379624", ShopServer.events("queryproduct").get(0).get("q"));
        Cursor c = history(activity);
        assertEquals(SearchTable.TYPE_SCAN, c.getInt(c.getColumnIndex(SearchTable.TYPE)));
    }

    @Test
    public void keywordsAndUploadsGoOverTlsAsTyped() throws Exception {
        // Both the keywords' and the title's Base64 forms hold a '+'.
        PrefStore.setCurrentCountry(RuntimeEnvironment.getApplication(), "CN");
        // With the current country set to CN, the query and the browse upload both go out over
        // https, and ShopServer must get the escaped keywords and title back exactly as typed.
        SearchingActivity activity = search("\u8bbe\u8ba1\u6a21\u5f0f", SearchingActivity.TYPE_INPUT);
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        // Two rows here too: one product and the closing row.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("\u8bbe\u8ba1\u6a21\u5f0f \u4e2d\u6587\u7248", text(list, 0, R.id.product_title));
        Map<String, String> asked = ShopServer.events("queryproduct").get(0);
        assertEquals("\u8bbe\u8ba1\u6a21\u5f0f", asked.get("q"));
        assertEquals("https", asked.get("scheme"));

        list.performItemClick(row(list, 0), 0, 0);
        Map<String, String> browse = browseUploaded();
        assertEquals("\u8bbe\u8ba1\u6a21\u5f0f \u4e2d\u6587\u7248", browse.get("product"));
        assertEquals("https", browse.get("scheme"));
    }

    @Test
    public void searchingDotsMoveAgainWhenTheViewIsAttachedAgain() {
        // A plain Activity hosts the view, so only SearchingView's own attach and detach handling
        // is exercised.
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        SearchingView dots = new SearchingView(activity);
        parent.addView(dots);
        // Removing and re-adding detaches and reattaches the view; after 300 ms of looper time the
        // dots must be visible and the second dot must show progress2, so they are moving again.
        parent.removeView(dots);
        parent.addView(dots);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, dots.getVisibility());
        ImageView second = (ImageView) dots.findViewById(R.id.p2);
        assertEquals(R.drawable.progress2, shadowOf(second.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void noProductAndServerDownShowTheirDialogs() throws Exception {
        // Both cases run the same steps: the missing-product case with ShopServer up, then the
        // network-error case with ShopServer.down set.
        int[] messages = {R.string.str_no_product, R.string.str_network_error};
        for (int message : messages) {
            ShopServer.down = message == R.string.str_network_error;
            SearchingActivity activity = search("flux capacitor", SearchingActivity.TYPE_INPUT);
            String expected = activity.getString(message);
            // The dialog comes after the query returns, so the loop polls until the latest dialog
            // is showing with the expected text.
            await(() -> {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing() && expected.equals(shadowOf((AlertDialog) d).getMessage().toString());
            });
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Pressing the dialog's positive button and idling must finish the results screen in
            // both cases.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void voiceResultsAreListedAndTheChosenOneSearched() {
        MainActivity main = enterPage();
        // With activity checking on, starting an intent that nothing can handle throws, as with no
        // recognizer installed; the enter page must answer with the install toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        main.findViewById(R.id.voice_search).performClick();
        assertEquals(main.getString(R.string.str_install_voice_search_engine), ShadowToast.getTextOfLatestToast());

        // With checking off, the recognizer start is simply recorded. The first recognition
        // returns one phrase and still opens a dialog.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        // A list left with the back key gives way to the next results.
        main.findViewById(R.id.voice_search).performClick();
        Intent recognizer = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(recognizer, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("flux capacitor"))));
        ShadowDialog.getLatestDialog().onBackPressed();
        main.findViewById(R.id.voice_search).performClick();
        recognizer = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getAction());
        ArrayList<String> heard = new ArrayList<>(Arrays.asList("green tea", "9780201379624"));
        shadowOf(main).receiveResult(recognizer, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        // The results dialog's view is a ListView holding the heard phrases in order.
        ListView choices = (ListView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        assertEquals("green tea", choices.getAdapter().getItem(0));
        assertEquals(2, choices.getAdapter().getCount());
        // Choosing the second phrase, the barcode, starts a search with it as keywords and
        // TYPE_SCAN as the type.
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchingActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("9780201379624", search.getStringExtra(SearchingActivity.KEYWORDS));
        assertEquals(SearchingActivity.TYPE_SCAN, search.getIntExtra(SearchingActivity.TYPE, 0));
    }
}
