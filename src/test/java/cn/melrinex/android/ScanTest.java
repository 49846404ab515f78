/*
 * Drives the barcode scanner end to end under Robolectric. openScanner walks from the main
 * screen's scan page to a started ScanCodeActivity and brings up its camera preview, leaving the
 * scanner, its Preview view and the camera it opened in fields. Frames built by frame are fed
 * through the camera's preview callback, and tap sends touches by screen quarter. One test checks
 * that a decoded barcode starts a scan-type search, finishes the scanner, releases the camera and
 * leaves a history row. The other checks the corner-tap sequence that turns on debug text, and the
 * screen-off broadcast.
 */
package cn.melrinex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.TextView;

import cn.melrinex.android.database.SearchTable;
import cn.melrinex.android.view.Preview;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.util.ReflectionHelpers;

import stubs.shop.ShopServer;

/** Barcode scan from the main screen's scan page. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * Set by openScanner; both tests call it first, so these are never read before it runs.
     */
    private ScanCodeActivity scanner;
    private Preview preview;
    private Camera camera;

    /** Presses the scan page's button, opens the scanner it asked for and plays the camera's surface. */
    private void openScanner() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Idles the main looper so work posted during setup runs before the navigation bar is
        // searched by tag; the idle after the click lets the page switch happen before scan_button
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.navigate_bar).findViewWithTag("scan").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.scan_button).performClick();
        // The main screen only asks for the scanner; the activity is built from the recorded
        // intent, so any extras the main screen put on reach the scanner.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ScanCodeActivity.class.getName(), intent.getComponent().getClassName());
        scanner = Robolectric.buildActivity(ScanCodeActivity.class, intent).setup().get();
        preview = (Preview) scanner.findViewById(R.id.camera);
        FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // surfaceCreated is delivered to every registered callback by hand, then a surface change
        // of format 0 at 800x480 follows, the order a real surface reports in.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        holder.emitSurfaceChanged(0, 800, 480);
        // Preview keeps the camera in a private field named mCamera; reflection reads it so the
        // test can drive the camera's shadow.
        camera = ReflectionHelpers.getField(preview, "mCamera");
        // Only a previewing camera has a preview callback to invoke, so the frames fed later
        // depend on this.
        assertTrue(shadowOf(camera).isPreviewing());
    }

    /** A 640x480 NV21 frame, white, with the EAN-13 bars of gtin (3 pixels a module) across its middle. */
    private static byte[] frame(String gtin) {
        // NV21 holds a full-size luma plane followed by a half-size interleaved chroma plane:
        // 640*480 + 640*480/2 = 460800 bytes. Filling with 255 makes every luma value white; only
        // the luma plane is drawn on below.
        byte[] f = new byte[640 * 480 * 3 / 2];
        Arrays.fill(f, (byte) 255);
        // A null gtin gives a blank frame, which the tests use as a frame with nothing to decode.
        if (gtin == null) return f;
        int[] l = {13, 25, 19, 61, 35, 49, 47, 59, 55, 11}, g = {0, 11, 13, 14, 19, 25, 28, 21, 22, 26};
        StringBuilder bars = new StringBuilder("101");
        // Digits 1 to 12 are drawn; digit 0 is not drawn but picks, through its g entry, which of
        // digits 1 to 6 take the mirrored form.
        for (int i = 1; i < 13; i++) {
            int c = l[gtin.charAt(i) - '0'];
            // For digits 7 to 12, XOR with 127 flips the seven low bits. For digits 1 to 6 whose
            // bit (6 - i) in g is set, the flipped bits are also mirrored: Integer.reverse moves
            // bit 0 to bit 31 and the unsigned shift by 25 brings the top seven bits back down in
            // reverse order.
            if (i > 6) c ^= 127;
            else if ((g[gtin.charAt(0) - '0'] >> (6 - i) & 1) == 1) c = Integer.reverse(c ^ 127) >>> 25;
            // Setting bit 7 before toBinaryString forces an eight-character string, and dropping
            // its first character leaves exactly seven, zero-padded; c = 13 gives "10001101", then
            // "0001101". The middle pattern goes in just before digit 7.
            bars.append(i == 7 ? "01010" : "").append(Integer.toBinaryString(c | 128).substring(1));
        }
        // With 3 guard modules at each end, 5 in the middle and 7 per digit, bars holds 3 + 42 + 5
        // + 42 + 3 = 95 characters.
        bars.append("101");
        // At 3 pixels a module the code spans 285 pixels, x = 178 to 462, roughly centred in 640,
        // over rows 180 to 299, a 120-row band around the middle of 480. A '1' module writes 0,
        // black, into the luma plane at y * 640 + x.
        for (int y = 180; y < 300; y++)
            for (int x = 0; x < 95 * 3; x++) if (bars.charAt(x / 3) == '1') f[y * 640 + 178 + x] = 0;
        return f;
    }

    /**
     * qx and qy count quarters of the display, so on a display 480 wide qx = 3 gives x = 360. Only
     * an ACTION_UP is sent, at time 0 with meta state 0.
     */
    private void tap(int qx, int qy) {
        int w = scanner.getWindowManager().getDefaultDisplay().getWidth();
        int h = scanner.getWindowManager().getDefaultDisplay().getHeight();
        scanner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, w * qx / 4, h * qy / 4, 0));
    }

    @Test
    public void barcodeInFrameIsSearchedAsScanAndRecorded() throws Exception {
        // Only this test starts ShopServer, because the results screen it opens below queries it;
        // the corner-tap test never leaves the scanner.
        ShopServer.start();
        openScanner();
        // A blank frame must neither start an activity nor finish the scanner.
        shadowOf(camera).invokePreviewCallback(frame(null));
        assertNull(shadowOf(scanner).getNextStartedActivity());
        assertFalse(scanner.isFinishing());

        shadowOf(camera).invokePreviewCallback(frame("9780201379624"));
        Intent search = shadowOf(scanner).getNextStartedActivity();
        assertEquals(SearchingActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("9780201379624", search.getStringExtra(SearchingActivity.KEYWORDS));
        assertEquals(SearchingActivity.TYPE_SCAN, search.getIntExtra(SearchingActivity.TYPE, 0));
        assertTrue(scanner.isFinishing());
        // Destroying the surface by hand is how the test checks that the camera is released once
        // the scanner is done.
        FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceDestroyed(holder);
        assertTrue(shadowOf(camera).isReleased());

        SearchingActivity results = Robolectric.buildActivity(SearchingActivity.class, search).setup().get();
        MainApp app = (MainApp) results.getApplication();
        // The history row appears some time after setup, so the loop polls every 10 ms and idles
        // the main looper between polls; after 1000 tries, about 10 seconds, it fails.
        for (int i = 0; DatabaseUtils.queryNumEntries(app.getDataBase(), SearchTable.TABLE_NAME) == 0; i++) {
            if (i == 1000) fail("no history row");
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Cursor c = SearchTable.queryAll(app.getDataBase());
        c.moveToFirst();
        assertEquals("9780201379624", c.getString(c.getColumnIndex(SearchTable.KEYWORD)));
        assertEquals(SearchTable.TYPE_SCAN, c.getInt(c.getColumnIndex(SearchTable.TYPE)));
        c.close();
    }

    @Test
    public void cornerTapsToggleDebugAndScreenOffCloses() {
        openScanner();
        TextView rect = (TextView) scanner.findViewById(R.id.rectView);
        tap(1, 1);
        tap(3, 1); // wrong quarter: the sequence stays at its second step
        tap(3, 3);
        tap(3, 1);
        // Until the whole corner sequence is done, a frame leaves rectView empty.
        shadowOf(camera).invokePreviewCallback(frame(null));
        assertEquals("", rect.getText().toString());
        // This fourth correct corner completes top-left, bottom-right, top-right, bottom-left; the
        // next frame then writes debug text starting with "none, ".
        tap(1, 3);
        shadowOf(camera).invokePreviewCallback(frame(null));
        assertTrue(rect.getText().toString(), rect.getText().toString().startsWith("none, "));

        // The broadcast alone must finish the scanner once the looper has run its receiver.
        scanner.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scanner.isFinishing());
    }
}
