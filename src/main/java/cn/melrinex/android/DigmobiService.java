/*
 * Runs as a started service that turns intents into background work: product search, bookmark and
 * share events are sent as GET query strings to a remote server, SMS requests are queued and sent
 * one number at a time, and a version check downloads a newer package and offers it for install.
 * Static helpers build each intent with an action string and extras, and onStartCommand dispatches
 * on that action on the main thread. Network and SMS work runs on separate threads, and results
 * from those threads reach the user as toasts posted through mHandler. The queue smsList and the
 * thread fields sendThread and checkVersion are shared between the main thread and these workers.
 */
package cn.melrinex.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.widget.Toast;

import cn.melrinex.android.util.BuildTimeString;
import cn.melrinex.android.util.LogUtil;
import cn.melrinex.android.util.PrefStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import sun.misc.BASE64Encoder;

/**
 * Implements Runnable so that the service itself is the body of the version-check thread started
 * in checkNewVersion().
 */
public class DigmobiService extends Service implements Runnable {
	private final static String ACTION_SEARCH = "search";
	private final static String ACTION_BOOKMARK = "bookmark";
	private final static String ACTION_SHARE = "share";
	private final static String ACTION_SEND_SMS = "sms";
	private final static String ACTION_CHECK_NEW_VERSION = "check_new_version";
	/**
	 * One encoder instance shared by every call to encode().
	 */
	private static BASE64Encoder encoder = new BASE64Encoder();

	// Base64-encodes the value without line breaks, then URL-encodes it for the query string;
	// empty input yields null
	private static String encode(String value) {
		try {
			if (!TextUtils.isEmpty(value)) {
				value = encoder.encode(value.getBytes("UTF8"));
				// The encoder can break long output into lines, so line breaks are removed before
				// URL encoding; for example "ab" becomes "YWI=" and then "YWI%3D".
				value = URLEncoder.encode(value.replace("\n", ""), "UTF-8");
			} else {
				value = null;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return value;
		}
		return value;
	}

	/**
	 * The extra keys written here are the ones uploadShareInfo reads back; the product name goes
	 * under "q".
	 */
	public static void startShare(Context ctx, String product,
			String condition, String currency, String price, String linkUrl,
			String image, String seller) {
		Intent intent = new Intent(ACTION_SHARE);
		intent.setClass(ctx, DigmobiService.class);
		intent.putExtra("q", product);
		intent.putExtra("condition", condition);
		intent.putExtra("currency", currency);
		intent.putExtra("price", price);
		intent.putExtra("linkUrl", linkUrl);
		intent.putExtra("image", image);
		intent.putExtra("seller", seller);
		ctx.startService(intent);
	}

	public static void startSearch(Context ctx, String product, String linkUrl,
			String image, String query, String gtin) {
		Intent intent = new Intent(ACTION_SEARCH);
		intent.setClass(ctx, DigmobiService.class);
		// Unlike the share and bookmark helpers, "q" here holds the query and the product name
		// goes under "product".
		intent.putExtra("q", query);
		intent.putExtra("link", linkUrl);
		intent.putExtra("image", image);
		intent.putExtra("product", product);
		// A null gtin becomes "", so the upload URL carries "gtin=" rather than "gtin=null",
		// because uploadSearchInfo appends gtin without encoding it.
		intent.putExtra("gtin", TextUtils.isEmpty(gtin) ? "" : gtin);
		ctx.startService(intent);
	}

	/**
	 * Uses the same keys as startShare; only the action differs, which routes the request to the
	 * bookmark endpoint.
	 */
	public static void startBookmark(Context ctx, String product,
			String condition, String currency, String price, String linkUrl,
			String image, String seller) {
		Intent intent = new Intent(ACTION_BOOKMARK);
		intent.setClass(ctx, DigmobiService.class);
		intent.putExtra("q", product);
		intent.putExtra("condition", condition);
		intent.putExtra("currency", currency);
		intent.putExtra("price", price);
		intent.putExtra("linkUrl", linkUrl);
		intent.putExtra("image", image);
		intent.putExtra("seller", seller);
		ctx.startService(intent);
	}

	/**
	 * The Handler is created with the service, which Android constructs on the main thread, so
	 * Runnables posted from worker threads run where a Toast can be shown.
	 */
	private Handler mHandler = new Handler();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// The system can restart a started service with a null intent, and there is then no action
		// to dispatch.
		if (intent == null)
			return super.onStartCommand(intent, flags, startId);

		String action = intent.getAction();
		if (ACTION_SEARCH.equals(action)) {
			uploadSearchInfo(intent);
		} else if (ACTION_BOOKMARK.equals(action)) {
			uploadBookmarkInfo(intent);
		} else if (ACTION_SHARE.equals(action)) {
			uploadShareInfo(intent);
		} else if (ACTION_SEND_SMS.equals(action)) {
			sendSMS(intent);
		} else if (ACTION_CHECK_NEW_VERSION.equals(action)) {
			checkNewVersion();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private void checkNewVersion() {
		// Checks storage first because download() writes the package under /sdcard.
		String status = Environment.getExternalStorageState();
		if (!status.equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, R.string.str_sdcard_is_not_ready,
					Toast.LENGTH_SHORT).show();
			return;
		}
		// While a check thread is running, further requests start no second thread and only show
		// the toast.
		if (checkVersion == null) {
			checkVersion = new Thread(this);
			checkVersion.start();
		}
		Toast.makeText(this, R.string.str_melrinex_is_checking_new_version,
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Non-null while a version check is in progress; run() resets it when it finishes.
	 */
	Thread checkVersion = null;

	@Override
	public void run() {
		PackageManager pm = getPackageManager();
		PackageInfo pi = null;
		try {
			pi = pm.getPackageInfo("cn.melrinex.android", 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String currentAppVersion = pi.versionName;

		// Response lines are joined without separators, and the whole body is parsed below as one
		// JSON object.
		StringBuilder sb = new StringBuilder();
		BufferedReader bufferedReader = null;
		try {
			URL url = new URL(getUpdateURLString(currentAppVersion));
			URLConnection con = url.openConnection();
			bufferedReader = new BufferedReader(new InputStreamReader(
					con.getInputStream()));
			String line = bufferedReader.readLine();
			while (line != null) {
				sb.append(line);
				line = bufferedReader.readLine();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			// Worker threads cannot show a Toast directly, so the error is posted to the main
			// thread; the empty body then fails JSON parsing below, and that failure is only
			// logged.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(DigmobiService.this,
							R.string.str_network_error, Toast.LENGTH_SHORT)
							.show();
				}
			});
			e.printStackTrace();
		} finally {
			try {
				if (bufferedReader != null)
					bufferedReader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			JSONObject jb = new JSONObject(sb.toString());
			String latestVersion = jb.get("appVersion").toString();
			String binaryFileUrl = jb.get("downloadUrl").toString();
			// Only a strictly newer server version leads to a download; equal or older shows the
			// up-to-date toast. For example, current "1.9" and latest "1.10" give a negative
			// result, so the package is downloaded.
			if (compareVersion(currentAppVersion, latestVersion) >= 0) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(DigmobiService.this,
								R.string.str_melrinex_is_latest_version,
								Toast.LENGTH_SHORT).show();
					}
				});
			} else {
				// The download runs on this same worker thread, so checkVersion stays set until it
				// completes.
				download(latestVersion, binaryFileUrl);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		checkVersion = null;
	}

	private void download(String newVersion, String binaryFileUrl) {
		File fileDir = new File("/sdcard/melrinex/");
		fileDir.mkdirs();
		// Only the name part is kept, so the file stays in fileDir whatever the version holds.
		File file = new File(fileDir, new File("melrinex_" + newVersion + ".apk").getName());
		// A file with the same name left by an earlier check is reused without downloading it
		// again, but it still goes through the signature check below.
		if (!file.exists()) {
			FileOutputStream fout = null;
			InputStream is = null;
			try {
				fout = new FileOutputStream(file);
				URL url = new URL(binaryFileUrl);
				URLConnection conn = url.openConnection();

				is = conn.getInputStream();
				// The body is copied in 4 KB chunks until read() returns -1 at end of stream.
				byte[] data = new byte[4096];
				int size = is.read(data, 0, data.length);

				while (size != -1) {
					fout.write(data, 0, size);
					size = is.read(data, 0, data.length);
				}
				fout.flush();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (is != null)
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				if (fout != null)
					try {
						fout.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		}
		// The check runs on both fresh and reused files. A file that cannot be read as a package,
		// or that is signed differently, is deleted, so the next check downloads it again.
		if (!isSignedLikeInstalled(file)) {
			file.delete();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK is needed because the install screen is launched from a service, not from an
		// activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
		// Creating the notification
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.icon,
				getString(R.string.str_melrinex_has_a_new_version),
				System.currentTimeMillis());
		// With auto-cancel set, tapping the notification also removes it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification
				.setLatestEventInfo(
						this,
						getString(R.string.app_name),
						getString(R.string.str_melrinex_has_a_new_version),
						pIntent);
		// The icon resource id serves as the notification id, so a later notification for another
		// version replaces this one.
		notificationManager.notify(R.drawable.icon, notification);
	}

	// Compares dotted versions part by part, numeric parts as numbers, so "1.9" is older than "1.10"
	private static int compareVersion(String a, String b) {
		// split() takes a regular expression, so the dot must be escaped to split on a literal
		// dot.
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			// Missing trailing parts count as "0", so "1.2" and "1.2.0" compare as equal.
			String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
			// BigInteger avoids overflow on long digit runs. A pair where either part is not all
			// digits is compared as strings, so "10" against "9a" is negative because '1' sorts
			// before '9'.
			int d = p.matches("\\d+") && q.matches("\\d+")
					? new BigInteger(p).compareTo(new BigInteger(q)) : p.compareTo(q);
			if (d != 0)
				return d;
		}
		return 0;
	}

	// The archive must be this package and carry the installed signatures
	private boolean isSignedLikeInstalled(File apk) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(),
				PackageManager.GET_SIGNATURES);
		// The archive is rejected if it cannot be parsed, has no signatures, or names any other
		// package.
		if (archive == null || archive.signatures == null
				|| archive.signatures.length == 0
				|| !"cn.melrinex.android".equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo("cn.melrinex.android",
					PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the signatures element by element in order, so both the count
			// and the order must match.
			return installed.signatures != null
					&& Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	private String getUpdateURLString(String appVersion) {
		// The client id and the stored coordinates are appended as they are; only the device model
		// is URL-encoded.
		String appClientId = PrefStore.getClientId(this);
		String longitude = PrefStore.getLongitude(this);
		String latitude = PrefStore.getLatitude(this);
		String universalTime = BuildTimeString.buildTime();
		StringBuilder sb = new StringBuilder();
		sb.append("https://www.shop-server.example/AppServer/v1/update?");
		sb.append("AppClientId=" + appClientId);
		String deviceMode = Build.MODEL;
		try {
			// Model names can contain spaces and other characters that are not allowed in a URL;
			// if encoding fails, the raw model is kept.
			deviceMode = URLEncoder.encode(deviceMode, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		sb.append("&deviceMode=" + deviceMode);
		sb.append("&OSPlatform=Android");
		sb.append("&appVersion=" + appVersion);
		sb.append("&Longitude=" + longitude);
		sb.append("&Latitude=" + latitude);
		sb.append("&UniversalTime=" + universalTime);
		return sb.toString();
	}

	/**
	 * Non-null while a sender thread is draining smsList; it is read and written only while
	 * holding the smsList lock.
	 */
	Thread sendThread;

	/**
	 * One queued request: the recipient numbers, the link to shorten, and the message text.
	 */
	class Sms {
		String[] to;
		String link;
		String message;
	}

	ArrayList<Sms> smsList = new ArrayList<Sms>();

	private void sendSMS(Intent intent) {
		final String message = intent.getStringExtra("message");
		final String[] to = intent.getStringArrayExtra("to");
		final String link = intent.getStringExtra("link");
		Sms sms = new Sms();
		sms.message = message;
		sms.to = to;
		sms.link = link;
		// The add and the thread check share the lock used by sendSmsRun's empty check and reset.
		// A request added before the worker's final check is picked up by that worker; one added
		// after it starts a new thread.
		synchronized (smsList) {
			smsList.add(sms);

			if (sendThread == null) {
				sendThread = new Thread() {
					@Override
					public void run() {
						sendSmsRun(message);
					}
				};
				sendThread.start();
			}
		}
	}

	private void sendSmsRun(String message) {
		while (true) {
			Sms sms = null;
			synchronized (smsList) {
				// Clearing sendThread under the lock before returning lets the next sendSMS call
				// start a fresh worker.
				if (smsList.size() == 0) {
					sendThread = null;
					return;
				}
				sms = smsList.remove(0);
			}

			// The link is shortened once per queued request, and every recipient gets the message
			// text, a space, and the short URL.
			MainApp app = (MainApp) getApplication();
			String shortUrl = app.getShortUri(sms.link);
			SmsManager sm = SmsManager.getDefault();
			for (String number : sms.to) {
				try {
					sm.sendTextMessage(number, null, sms.message + " " + shortUrl, null,
							null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					// Waits 15 seconds after every number, including the last, so a request with
					// three numbers holds the queue for about 45 seconds. An interruption only
					// cuts the current wait short.
					Thread.sleep(15000);
				} catch (InterruptedException e) {
					continue;
				}
			}
		}
	}

	/**
	 * Each extra is passed through encode(), which returns null for empty input, so a missing
	 * value shows up in the URL as the text "null"; for example, an empty price gives
	 * "&price=null".
	 */
	private void uploadShareInfo(Intent intent) {

		String appClientId = PrefStore.getClientId(this);
		String longitude = PrefStore.getLongitude(this);
		String latitude = PrefStore.getLatitude(this);
		String universalTime = BuildTimeString.buildTime();
		String product = intent.getStringExtra("q");
		product = encode(product);
		String linkUrl = intent.getStringExtra("linkUrl");
		linkUrl = encode(linkUrl);
		String image = intent.getStringExtra("image");
		image = encode(image);
		String lang = Locale.getDefault().getLanguage();
		String condition = intent.getStringExtra("condition");
		condition = encode(condition);
		String currency = intent.getStringExtra("currency");
		currency = encode(currency);
		String price = intent.getStringExtra("price");
		price = encode(price);
		String seller = intent.getStringExtra("seller");
		seller = encode(seller);
		// Declared final so the upload thread below can read the finished URL.
		final StringBuilder sb = new StringBuilder();
		sb.append("https://www.shop-server.example/AppServer/v1/share?");
		sb.append("AppClientId=" + appClientId);
		sb.append("&product=" + product);
		sb.append("&condition=" + condition);
		sb.append("&currency=" + currency);
		sb.append("&price=" + price);
		sb.append("&Linkurl=" + linkUrl);
		sb.append("&Imageurl=" + image);
		sb.append("&UniversalTime=" + universalTime);
		sb.append("&Longitude=" + longitude);
		sb.append("&Latitude=" + latitude);
		sb.append("&Language=" + lang);
		sb.append("&seller=" + seller);
		// A new thread is started for each event. Only the first response line is read, and only
		// to log it; failures are logged and not retried.
		Thread t = new Thread() {

			@Override
			public void run() {
				BufferedReader bufferedReader = null;
				try {
					URL url = new URL(sb.toString());
					LogUtil.d("::::::::::::::::::upload shared::::::::::1::::::line:");
					URLConnection con = url.openConnection();
					LogUtil.d("::::::::::::::::::upload shared::::::::::2::::::line:");
					// Opening the input stream sends the request as a plain GET with all data in
					// the query string.
					con.connect();
					bufferedReader = new BufferedReader(new InputStreamReader(
							con.getInputStream()));
					LogUtil.d("::::::::::::::::::upload shared::::::::::3::::::line:");
					String line = bufferedReader.readLine();
					LogUtil.d("::::::::::::::::::upload shared::::::::::4::::::line:");
					LogUtil.d("::::::::::::::::::upload bookmark::::::::::::::::line:"
							+ line);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						if (bufferedReader != null)
							bufferedReader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}

		};
		t.start();

	}

	/**
	 * Builds exactly the same parameters as uploadShareInfo; only the endpoint path differs.
	 */
	private void uploadBookmarkInfo(Intent intent) {
		String appClientId = PrefStore.getClientId(this);
		String longitude = PrefStore.getLongitude(this);
		String latitude = PrefStore.getLatitude(this);
		String universalTime = BuildTimeString.buildTime();
		String product = intent.getStringExtra("q");
		product = encode(product);
		String linkUrl = intent.getStringExtra("linkUrl");
		linkUrl = encode(linkUrl);
		String image = intent.getStringExtra("image");
		image = encode(image);
		String lang = Locale.getDefault().getLanguage();
		String condition = intent.getStringExtra("condition");
		condition = encode(condition);
		String currency = intent.getStringExtra("currency");
		currency = encode(currency);
		String price = intent.getStringExtra("price");
		price = encode(price);
		String seller = intent.getStringExtra("seller");
		seller = encode(seller);
		final StringBuilder sb = new StringBuilder();
		sb.append("https://www.shop-server.example/AppServer/v1/bookmark?");
		sb.append("AppClientId=" + appClientId);
		sb.append("&product=" + product);
		sb.append("&condition=" + condition);
		sb.append("&currency=" + currency);
		sb.append("&price=" + price);
		sb.append("&Linkurl=" + linkUrl);
		sb.append("&Imageurl=" + image);
		sb.append("&UniversalTime=" + universalTime);
		sb.append("&Longitude=" + longitude);
		sb.append("&Latitude=" + latitude);
		sb.append("&Language=" + lang);
		sb.append("&seller=" + seller);
		Thread t = new Thread() {

			@Override
			public void run() {
				BufferedReader bufferedReader = null;
				try {
					URL url = new URL(sb.toString());
					LogUtil.d("::::::::::::::::::upload bookmark::::::::::1::::::line:");
					URLConnection con = url.openConnection();
					LogUtil.d("::::::::::::::::::upload bookmark::::::::::2::::::line:");
					con.connect();
					bufferedReader = new BufferedReader(new InputStreamReader(
							con.getInputStream()));
					LogUtil.d("::::::::::::::::::upload bookmark::::::::::3::::::line:");
					String line = bufferedReader.readLine();
					LogUtil.d("::::::::::::::::::upload bookmark::::::::::4::::::line:"
							+ line);
					LogUtil.d("::::::::::::::::::upload bookmark::::::::::::::::line:"
							+ sb.toString());
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						if (bufferedReader != null)
							bufferedReader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}

		};
		t.start();

	}

	/**
	 * Reads the keys written by startSearch: the product name comes from "product" and the search
	 * query from "q".
	 */
	private void uploadSearchInfo(Intent intent) {
		String appClientId = PrefStore.getClientId(this);
		String longitude = PrefStore.getLongitude(this);
		String latitude = PrefStore.getLatitude(this);
		String universalTime = BuildTimeString.buildTime();
		String product = intent.getStringExtra("product");
		product = encode(product);
		String gtin = intent.getStringExtra("gtin");
		String query = intent.getStringExtra("q");
		query = encode(query);
		String link = intent.getStringExtra("link");
		link = encode(link);
		String imageUri = intent.getStringExtra("image");
		// Logs the image URI before and after encoding it.
		LogUtil.d(":::::imageUri:" + imageUri);
		imageUri = encode(imageUri);
		LogUtil.d(":::::decode imageUri:" + imageUri);
		String lang = Locale.getDefault().getLanguage();
		final StringBuilder sb = new StringBuilder();
		sb.append("https://www.shop-server.example/AppServer/v1/browsehistroy?");
		sb.append("AppClientId=" + appClientId);
		sb.append("&Longitude=" + longitude);
		sb.append("&Latitude=" + latitude);
		sb.append("&UniversalTime=" + universalTime);
		sb.append("&product=" + product);
		sb.append("&q=" + query);
		sb.append("&Linkurl=" + link);
		sb.append("&Imageurl=" + imageUri);
		sb.append("&Language=" + lang);
		// gtin is appended without encoding, and startSearch has already turned a null into "".
		sb.append("&gtin=" + gtin);
		LogUtil.d(":::::::::::::::::digmobi service: service:" + sb.toString());
		Thread t = new Thread() {
			@Override
			public void run() {
				BufferedReader bufferedReader = null;
				try {
					URL url = new URL(sb.toString());
					LogUtil.d("::::::::::::::::::upload search::::::::::1::::::line:");
					URLConnection con = url.openConnection();
					LogUtil.d("::::::::::::::::::upload search::::::::::2::::::line:");
					con.connect();
					bufferedReader = new BufferedReader(new InputStreamReader(
							con.getInputStream()));
					LogUtil.d("::::::::::::::::::upload search::::::::::3::::::line:");
					String line = bufferedReader.readLine();
					LogUtil.d("::::::::::::::::::upload search::::::::::4::::::line:"
							+ line);
					LogUtil.d("::::::::::::::::::upload search::::::::::::::::line:"
							+ sb.toString());
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						if (bufferedReader != null)
							bufferedReader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		};
		t.start();
	}

	/**
	 * The service supports only startService requests; returning null refuses any bind.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Queues one message for all the given numbers; sendSmsRun sends it to each number in turn
	 * with a pause between sends.
	 */
	public static void sendSms(Context context, String message, String[] numbers,
			String link) {
		Intent intent = new Intent(context, DigmobiService.class);
		intent.setAction(ACTION_SEND_SMS);
		intent.putExtra("message", message);
		intent.putExtra("to", numbers);
		intent.putExtra("link", link);
		context.startService(intent);
	}

	/**
	 * Static entry point; the instance method of the same name runs inside the service once the
	 * intent arrives.
	 */
	public static void checkNewVersion(Context context) {
		// start service to check new version
		Intent intent = new Intent(context, DigmobiService.class);
		intent.setAction(ACTION_CHECK_NEW_VERSION);
		context.startService(intent);
	}
}
