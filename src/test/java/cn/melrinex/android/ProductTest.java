/*
 * Walks the product flow: a search opens SearchingActivity, and row 0 opens
 * ProductDetailedInfoActivity. From there the tests check the details, bookmarking, comments and
 * the share bar, then the main screen's bookmarks and history pages that read what earlier steps
 * saved. Robolectric records started activities without launching them, so each next screen is
 * built from the intent read off the previous activity's shadow. Requests left to DigmobiService
 * are run by hand with runService. ShopServer's recorded events show what reached the server, and
 * await waits for results that arrive later.
 */
package cn.melrinex.android;

import static cn.melrinex.android.UserSteps.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.melrinex.android.database.FavouriteTable;

import com.google.ads.AdView;

import java.time.Duration;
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

/** Product details, comments, the bookmarks page and the history page. */
@RunWith(RobolectricTestRunner.class)
public class ProductTest {
    /**
     * The title the object design search returns. Shown, saved and sent titles are all compared
     * against it.
     */
    private static final String BOOK = "Patterns of Object Design";

    @BeforeClass
    public static void servers() {
        StubServers.start();
    }

    @Before
    public void reset() {
        // Resets ShopServer before each test, which the exact event counts read below rely on.
        ShopServer.reset();
    }

    /** Opens the results screen as the enter page or the scanner does, once its first product is listed. */
    private static SearchingActivity results(String keywords, int type) throws InterruptedException {
        // type selects the search kind. The history page hands it back as 2 for the scan entry and
        // 1 for the input entry.
        return results(new Intent(RuntimeEnvironment.getApplication(), SearchingActivity.class)
                .putExtra("keywords", keywords).putExtra("type", type));
    }

    private static SearchingActivity results(Intent intent) throws InterruptedException {
        SearchingActivity s = Robolectric.buildActivity(SearchingActivity.class, intent).setup().get();
        ListView list = (ListView) s.findViewById(R.id.list_view);
        // await waits until the adapter exists and counts more than one item, since results arrive
        // after setup returns.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        return s;
    }

    /** Taps row 0 of a list and opens the details screen it asked for. */
    private static ProductDetailedInfoActivity open(Activity from, ListView list) {
        // The click passes the adapter's own id for row 0, as a real tap would.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        // The started intent is taken from the shadow and built into the details activity by hand.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(ProductDetailedInfoActivity.class, intent).setup().get();
    }

    private static ProductDetailedInfoActivity details() throws InterruptedException {
        SearchingActivity s = results("object design", SearchingActivity.TYPE_INPUT);
        return open(s, (ListView) s.findViewById(R.id.list_view));
    }

    /** The main screen switched to a bottom-bar page; returns that page's list. */
    private static ListView page(MainActivity main, String tag) {
        main.findViewById(R.id.navigate_bar).findViewWithTag(tag).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The bookmark and history pages both use the product_listview and product_empty ids, so
        // one lookup serves either page.
        return (ListView) main.findViewById(R.id.product_listview);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** Runs the service for the started requests of one action; returns how many there were. */
    private static int runService(String action) {
        // Drains every started service intent in order and drops those of other actions. Each
        // matching intent runs in a fresh service with start ids 1, 2 and so on, so n ends as the
        // number run.
        int n = 0;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            if (action.equals(i.getAction())) {
                Robolectric.buildService(DigmobiService.class, i).create().startCommand(0, ++n);
            }
        return n;
    }

    @Test
    public void detailsShowTheProductBookmarkOnceOpenTheLinkAndSlideTheShareBar() throws Exception {
        ProductDetailedInfoActivity d = details();
        // These fields come from ShopServer's answer to the object design search.
        assertEquals(BOOK, text(d, R.id.product_title));
        assertEquals("Corner Books", text(d, R.id.author));
        assertEquals("new", text(d, R.id.condition));
        assertEquals("39.99 USD", text(d, R.id.currency));
        assertEquals("Hardcover book on reusable object-oriented software design", text(d, R.id.description));
        ImageView image = (ImageView) d.findViewById(R.id.product_image);
        // The product image was loaded and decodes to a bitmap 64 pixels wide.
        assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        d.findViewById(R.id.click_link).performClick();
        Intent link = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://market.example/item/p01", link.getDataString());

        // The first tap saves the bookmark and swaps the star to the p_bookmark drawable. The
        // second tap only reports that it is already saved, and the table holds a single row.
        ImageView star = (ImageView) d.findViewById(R.id.favourite);
        star.performClick();
        assertEquals(d.getString(R.string.str_save_bookmark), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.p_bookmark, shadowOf(star.getDrawable()).getCreatedFromResId());
        star.performClick();
        assertEquals(d.getString(R.string.str_have_already_bookmark), ShadowToast.getTextOfLatestToast());
        Cursor c = FavouriteTable.queryAll(((MainApp) d.getApplication()).getDataBase());
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(BOOK, c.getString(c.getColumnIndex(FavouriteTable.TITLE)));
        // Bookmarking also queues one bookmark service request. Running it sends the product,
        // seller and price, with the price as 39.99 without the USD shown on screen.
        assertEquals(1, runService("bookmark"));
        await(() -> ShopServer.events("bookmark").size() == 1);
        Map<String, String> e = ShopServer.events("bookmark").get(0);
        assertEquals(BOOK, e.get("product"));
        assertEquals("Corner Books", e.get("seller"));
        assertEquals("39.99", e.get("price"));

        // The ads container's first child must be an AdView.
        assertTrue(((ViewGroup) d.findViewById(R.id.ads)).getChildAt(0) instanceof AdView);
        View bar = d.findViewById(R.id.product_share_bar);
        // Opens the share bar twice, closing it once with back and once by tapping the background.
        // Idling one second lets each slide finish before visibility is read. Neither close
        // finishes the activity; only the back below, with the bar hidden, does.
        for (boolean back : new boolean[] {true, false}) {
            d.findViewById(R.id.share_to).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(View.VISIBLE, bar.getVisibility());
            if (back) d.onBackPressed();
            else d.findViewById(R.id.product_detail_view_background).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(View.INVISIBLE, bar.getVisibility());
            assertFalse(d.isFinishing());
        }
        d.onBackPressed();
        assertTrue(d.isFinishing());
    }

    @Test
    public void commentsNeedTitleAndTextAndCloseOnlyWhenTaken() throws Exception {
        ProductDetailedInfoActivity d = details();
        d.findViewById(R.id.comments).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText title = (EditText) dialog.findViewById(R.id.comments_title);
        EditText text = (EditText) dialog.findViewById(R.id.comments_content);
        View ok = dialog.findViewById(R.id.comments_ok);
        // Either field left empty is refused with the same toast.
        for (String[] typed : new String[][] {{"Solid", ""}, {"", "Clear and useful"}}) {
            title.setText(typed[0]);
            text.setText(typed[1]);
            ok.performClick();
            assertEquals("Should input title&coments first!", ShadowToast.getTextOfLatestToast());
        }
        // An '&' in the title and a '+' in the comment's Base64 stay in their fields.
        title.setText("Solid & fresh");
        text.setText("rich & smooth ~ 10/10");
        ((RatingBar) dialog.findViewById(R.id.comments_ratingbar)).setRating(5);

        // With the server down, the dialog stays open after the failure toast, so the same input
        // can be sent again.
        ShopServer.down = true;
        ok.performClick();
        await(() -> "Add comments failed!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());

        ShopServer.down = false;
        ok.performClick();
        // Success closes the dialog, and await is needed because the request completes later.
        await(() -> !dialog.isShowing());
        assertEquals("Add comments success!", ShadowToast.getTextOfLatestToast());
        Map<String, String> sent = ShopServer.events("sendcomments").get(0);
        // Fields arrive as typed, with the rating as text and the barcode and product title of the
        // product being shown.
        assertEquals("Solid & fresh", sent.get("title"));
        assertEquals("rich & smooth ~ 10/10", sent.get("coments"));
        assertEquals("text", sent.get("ComentsType"));
        assertEquals("5", sent.get("rating"));
        assertEquals("9780201379624", sent.get("barcode"));
        assertEquals(BOOK, sent.get("product"));
    }

    @Test
    public void bookmarksPageListsTheProductAndReopensItBookmarked() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        page(main, "bookmark");
        // With nothing saved, the empty view shows.
        assertEquals(View.VISIBLE, main.findViewById(R.id.product_empty).getVisibility());
        page(main, "enter");
        // Bookmarks the product from a details screen opened by a separate search. Switching to
        // the bookmark page again must then list it.
        details().findViewById(R.id.favourite).performClick();
        ListView list = page(main, "bookmark");
        assertEquals(View.GONE, main.findViewById(R.id.product_empty).getVisibility());
        assertEquals(1, list.getChildCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(BOOK, text(row, R.id.product_title));
        // The seller line is the str_seller label, a space, then the seller's name.
        assertEquals(main.getString(R.string.str_seller) + " Corner Books", text(row, R.id.author_name));
        assertEquals("39.99 USD", text(row, R.id.price));
        ImageView thumb = (ImageView) row.findViewById(R.id.product_image);
        assertEquals(64, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());

        // Opening from the bookmark list reaches the same product, already starred, and a tap does
        // not save it twice.
        ProductDetailedInfoActivity d = open(main, list);
        assertEquals(BOOK, text(d, R.id.product_title));
        ImageView star = (ImageView) d.findViewById(R.id.favourite);
        assertEquals(R.drawable.p_bookmark, shadowOf(star.getDrawable()).getCreatedFromResId());
        star.performClick();
        assertEquals(d.getString(R.string.str_have_already_bookmark), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void historyPageListsNewestFirstAndSearchesAgainWithItsType() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        page(main, "history");
        assertEquals(View.VISIBLE, main.findViewById(R.id.product_empty).getVisibility());
        // Two searches are recorded, input first and then scan. The page lists the newest, the
        // scan, at row 0.
        results("Coffee Grinder", SearchingActivity.TYPE_INPUT);
        results("9780201379624", SearchingActivity.TYPE_SCAN);
        ListView list = page(main, "history");
        assertEquals(View.GONE, main.findViewById(R.id.product_empty).getVisibility());
        assertEquals(2, list.getChildCount());
        assertEquals(2, list.getAdapter().getCount());
        String[][] expected = {{"9780201379624", "scan"}, {"Coffee Grinder", "input"}};
        int[] icons = {R.drawable.scan_search, R.drawable.input_search};
        Intent again = null;
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(i, null, list);
            ImageView icon = (ImageView) row.findViewById(R.id.product_image);
            assertEquals(expected[i][0], text(row, R.id.product_title));
            assertEquals(expected[i][1], icon.getTag());
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
            // Tapping each row starts SearchingActivity with that row's keywords and type. The
            // loop keeps the last intent, the one for Coffee Grinder.
            list.performItemClick(row, i, list.getAdapter().getItemId(i));
            again = shadowOf(main).getNextStartedActivity();
            assertEquals(SearchingActivity.class.getName(), again.getComponent().getClassName());
            assertEquals(expected[i][0], again.getStringExtra("keywords"));
            // type is 2 for the scan entry at row 0 and 1 for the input entry at row 1.
            assertEquals(2 - i, again.getIntExtra("type", 0));
        }
        // The kept intent is replayed after a reset, so the first queryproduct event is the
        // repeated search, with its keywords in q.
        ShopServer.reset();
        results(again);
        assertEquals("Coffee Grinder", ShopServer.events("queryproduct").get(0).get("q"));
    }
}
