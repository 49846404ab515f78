/*
 * Runs DigmobiService's version check and the SMS composer's send path, with ShopServer answering.
 * Starting MainActivity queues a "check_new_version" service start and sending from
 * SendSmsActivity queues an "sms" one; run finds the queued intent and runs the service, and
 * checkVersion waits for the service's check thread and collects the posted notifications. The
 * version tests set the installed and downloaded packages' versions and signatures through the
 * package manager's shadow and the file at APK. The SMS test answers contact lookups with the
 * Contacts provider. APK is deleted before and after each test, so file checks see only that
 * test's download.
 */
package cn.melrinex.android;

import static cn.melrinex.android.UserSteps.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServers;
import stubs.shop.ShopServer;

/** The version check and the SMS composer, through DigmobiService and the shop stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * The download path the version check writes to; its name carries 1.10, the version the tests
     * have ShopServer offer.
     */
    private static final File APK = new File("/sdcard/melrinex/melrinex_1.10.apk");
    /**
     * The link handed to the SMS composer; ShopServer records it and returns a shortened form.
     */
    private static final String LINK = "http://market.example/item/p01";

    /** The host's contacts, as the phone's contacts provider answers them. */
    public static class Contacts extends ContentProvider {
        /**
         * query maps each requested column name to its index here, so every projected column must
         * be one of these three.
         */
        private static final String[] COLUMNS = {"_id", "display_name", "data1"};
        private static final Object[][] ROWS = {{1L, "Ann", "5550001"}, {2L, "Bo", "5550002"}};

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
            // A null projection returns all columns. The uri, selection, arguments and order are
            // ignored, so any lookup, including one for id 1, sees both rows with Ann first;
            // projection {"data1"} gives "5550001" and "5550002".
            if (projection == null) projection = COLUMNS;
            MatrixCursor c = new MatrixCursor(projection);
            for (Object[] row : ROWS) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < values.length; i++) values[i] = row[Arrays.asList(COLUMNS).indexOf(projection[i])];
                c.addRow(values);
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }

    @BeforeClass
    public static void servers() {
        StubServers.start();
    }

    @Before
    public void reset() {
        ShopServer.reset();
        APK.delete();
        // Storage is reported mounted so the service has somewhere to write the download.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void removeDownload() {
        APK.delete();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static DigmobiService run(String action) {
        // Services started by activities queue up; starts are skipped until one carries the given
        // action, and one must be queued. The service is created, given the intent with flags 0
        // and start id 1, and returned.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!action.equals(i.getAction())) i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(DigmobiService.class, i).create().startCommand(0, 1).get();
    }

    /** Starts the main screen and runs the version check it asks the service for, to its end. */
    private static List<Notification> checkVersion() throws Exception {
        Robolectric.setupActivity(MainActivity.class);
        DigmobiService service = run("check_new_version");
        // The toast shows while the command is handled, before the check itself ends.
        assertEquals(app().getString(R.string.str_melrinex_is_checking_new_version), ShadowToast.getTextOfLatestToast());
        // The check runs on the thread the service keeps in checkVersion; joining it for at most
        // 20 seconds and then idling the main looper lets its toast and notification be posted
        // before they are read.
        Thread check = service.checkVersion;
        if (check != null) check.join(20000);
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the notifications the NotificationManager shadow holds at this point.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /*
     * Robolectric's package manager reads no archive (it answers null even for a signed APK), so
     * where a test needs a signed package, it plays the host's package manager: the installed app
     * and the archive at the download path carry the given certificates.
     */
    private static void signed(byte[] installed, byte[] archive) {
        PackageManager pm = app().getPackageManager();
        // The installed package's signatures are set on Robolectric's own record of it.
        shadowOf(pm).getInternalMutablePackageInfo("cn.melrinex.android").signatures = new Signature[] {new Signature(installed)};
        PackageInfo info = new PackageInfo();
        info.packageName = "cn.melrinex.android";
        info.signatures = new Signature[] {new Signature(archive)};
        // Registering info under the APK path makes an archive lookup for that path return it.
        shadowOf(pm).setPackageArchiveInfo(APK.getAbsolutePath(), info);
    }

    @Test
    public void sameVersionIsTheLatest() throws Exception {
        // The installed and offered versions match, so nothing is downloaded or posted, and the
        // "update" request reports the installed version name "1.0".
        assertTrue(checkVersion().isEmpty());
        assertEquals(app().getString(R.string.str_melrinex_is_latest_version), ShadowToast.getTextOfLatestToast());
        assertEquals("1.0", ShopServer.events("update").get(0).get("appVersion"));
    }

    @Test
    public void newerPackageSignedLikeTheInstalledOneIsOffered() throws Exception {
        // 1.10 is newer than the installed 1.9, part by part.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo("cn.melrinex.android").versionName = "1.9";
        // ShopServer offers 1.10 and serves the bytes of packageFile, written just below.
        ShopServer.appVersion = "1.10";
        ShopServer.packageFile = File.createTempFile("melrinex", ".apk");
        Files.write(ShopServer.packageFile.toPath(), "a signed package".getBytes());
        // The same certificate bytes on both sides.
        signed(new byte[] {1, 2, 3}, new byte[] {1, 2, 3});
        List<Notification> posted = checkVersion();
        // The download at APK must equal the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(ShopServer.packageFile.toPath()), Files.readAllBytes(APK.toPath()));
        assertEquals(1, posted.size());
        assertEquals(app().getString(R.string.str_melrinex_has_a_new_version), posted.get(0).tickerText);
        // The notification's pending intent opens the downloaded file as a package archive.
        Intent install = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(Uri.fromFile(APK), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Offering the same package again cancels no intent handed out before.
        assertEquals(1, checkVersion().size());
        assertFalse(shadowOf(posted.get(0).contentIntent).isCanceled());
    }

    @Test
    public void newerPackageUnsignedOrSignedOtherwiseIsDeleted() throws Exception {
        ShopServer.appVersion = "1.10";
        // Without a call to signed, the downloaded archive has no signatures to match; it must be
        // deleted and nothing posted.
        assertTrue(checkVersion().isEmpty());
        assertFalse(APK.exists());
        // Installed and downloaded certificates differ, which must end the same way.
        signed(new byte[] {1, 2, 3}, new byte[] {4, 5, 6});
        assertTrue(checkVersion().isEmpty());
        assertFalse(APK.exists());
        // One "update" request per check.
        assertEquals(2, ShopServer.events("update").size());
    }

    @Test
    public void smsComposerSendsWithTheServerShortenedLink() throws Exception {
        // Registers Contacts under the contacts authority, so the composer's contact lookups land
        // on it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Intent start = new Intent(app(), SendSmsActivity.class).putExtra("message", "See this").putExtra("link", LINK);
        SendSmsActivity a = Robolectric.buildActivity(SendSmsActivity.class, start).setup().get();
        TextView left = (TextView) a.findViewById(R.id.send_sms_left);
        EditText message = (EditText) a.findViewById(R.id.message_content);
        EditText number = (EditText) a.findViewById(R.id.phone_number);
        String format = a.getString(R.string.str_characters_left);
        // format holds "_1" where the count goes; the composer opens with 92 left and send
        // disabled.
        assertEquals(format.replace("_1", "92"), left.getText().toString());
        assertFalse(a.findViewById(R.id.send).isEnabled());

        number.setText("1234");
        // "1234" does not enable send, while the seven-digit numbers below do.
        assertFalse(a.findViewById(R.id.send).isEnabled());
        // The icon at the right of the number field opens the phone picker; the number picked fills the field.
        float x = number.getWidth() - number.getPaddingRight() - number.getCompoundDrawables()[2].getBounds().width() + 2;
        // x falls 2 pixels inside the left edge of the right compound drawable, at half the
        // field's height; only ACTION_DOWN is sent.
        number.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, number.getHeight() / 2f, 0));
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The result uri names phone row 1; Contacts ignores the id and answers with Ann's row
        // first, whose number fills the field.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(Phone.CONTENT_URI, 1)));
        assertEquals("5550001", number.getText().toString());
        assertTrue(a.findViewById(R.id.send).isEnabled());
        number.setText("5551234");
        assertTrue(a.findViewById(R.id.send).isEnabled());
        message.setText("\u4f60\u597d hi");
        // After this message 93 characters are left.
        assertEquals(format.replace("_1", "93"), left.getText().toString());
        // Fifty copies of one non-ASCII character push the message past the limit: the counter
        // shows the exceed hint and send is disabled.
        char[] fifty = new char[50];
        Arrays.fill(fifty, '\u4f60');
        message.setText(new String(fifty));
        assertEquals(a.getString(R.string.str_sms_exceed_hint), left.getText().toString());
        assertFalse(a.findViewById(R.id.send).isEnabled());
        message.setText("See this");
        // An empty number disables send again, even with a message that fits.
        number.setText("");
        assertFalse(a.findViewById(R.id.send).isEnabled());

        ListView contacts = (ListView) a.findViewById(R.id.contact_list);
        // The contact list shows both provider rows.
        assertEquals(2, contacts.getAdapter().getCount());
        // Picking position 1, id 2, fills in Bo's number and enables send, though the field was
        // empty.
        contacts.performItemClick(contacts.getAdapter().getView(1, null, contacts), 1, 2);
        assertTrue(a.findViewById(R.id.send).isEnabled());
        a.findViewById(R.id.send).performClick();
        assertTrue(a.isFinishing());
        // Sending finishes the composer and leaves the sending toast; the SMS itself goes out from
        // the "sms" service start.
        assertEquals(a.getString(R.string.str_sending_sms), ShadowToast.getTextOfLatestToast());

        run("sms");
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // The message goes out only after the service asks ShopServer to shorten LINK, so the test
        // waits for the SMS shadow to record it.
        await(() -> sms.getLastSentTextMessageParams() != null);
        assertEquals("5550002", sms.getLastSentTextMessageParams().getDestinationAddress());
        // The text is the message, a space and the short link; ShopServer's links list holds the
        // original link it was asked to shorten.
        assertEquals("See this http://www.shopserver.example/s/1", sms.getLastSentTextMessageParams().getText());
        assertEquals(LINK, ShopServer.links.get(0));
    }
}
