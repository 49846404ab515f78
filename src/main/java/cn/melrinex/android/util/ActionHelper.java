/*
 * Sends user feedback and product reviews to a remote HTTP API as URL-encoded form posts, and
 * builds the query string that identifies the device. Both posting methods append
 * commonQueryString to the endpoint, open a client with a 5 s connect and 10 s read timeout,
 * Base64 the free-text values and then URL-encode them. Each request uses its own client, which is
 * shut down once the call ends. The query carries the coordinates that LocationHelper stores in
 * PrefStore, so those values are empty until a fix has arrived.
 */
package cn.melrinex.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import oauth.utils.MySSLSocketFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

import sun.misc.BASE64Encoder;

public class ActionHelper {
    /**
     * Returns true only when the post completes with status 200 and a reply of exactly "1",
     * compared without case. Any exception, any other status or any other reply gives false.
     */
    public static boolean feedback(Context context, String feedback) {
        String url = String.format("https://www.shopserver.example/ApiServer/v1/feedback?%s",
                commonQueryString(context));

        BasicHttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
        HttpConnectionParams.setSoTimeout(httpParameters, 10000);
        HttpClient client = MySSLSocketFactory.getNewHttpClient(httpParameters);

        HttpPost method = new HttpPost(url);
        method.addHeader("Content-Type", "application/x-www-form-urlencoded");

        BASE64Encoder b64Encoder = new BASE64Encoder();
        // The text becomes bytes in the platform default charset and is Base64 encoded. It is then
        // URL-encoded because Base64 output can hold '+', '/' and '='. For example "Hi" becomes
        // "SGk=" and is sent as feedback=SGk%3D.
        String body = String.format("feedback=%s", encode(b64Encoder.encode(feedback.getBytes())));

        Log.i("ActionHelper Url:", url);
        Log.i("ActionHelper Body:", body);

        try {
            method.setEntity(new StringEntity(body, "UTF-8"));
            HttpResponse response = client.execute(method);

            int statusCode = response.getStatusLine().getStatusCode();
            String content = new String(EntityUtils.toByteArray(response.getEntity()));

            // The whole content is compared without trimming, so a reply of "1\n" or " 1" does not
            // match.
            if (statusCode == 200 && content.equalsIgnoreCase("1")) {
                return true;
            }

        } catch (Exception e) {
            return false;
        } finally {
            // finally also runs after the returns in try and catch, so the connection manager is
            // shut down on every path.
            client.getConnectionManager().shutdown();
        }
        return false;
    }

    /**
     * Posts one product review built from the user's Detail and the product's ProductInfo. Success
     * and failure follow the same rules as feedback.
     */
    public static boolean comments(Context context, Detail detail, ProductQueryHelper.ProductInfo info) {
        String url = String.format("https://www.shopserver.example/ApiServer/v1/sendcomments?%s",
                commonQueryString(context));

        BasicHttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
        HttpConnectionParams.setSoTimeout(httpParameters, 10000);
        HttpClient client = MySSLSocketFactory.getNewHttpClient(httpParameters);

        HttpPost method = new HttpPost(url);
        method.addHeader("Content-Type", "application/x-www-form-urlencoded");

        StringBuilder buffer = new StringBuilder();
        // The barcode and the numeric rating go in without URL encoding, so their text is sent as
        // it is.
        buffer.append(String.format("barcode=%s&", info.gtin));

        BASE64Encoder b64Encoder = new BASE64Encoder();

        // Title, comment type and the Base64 fields are URL encoded, so an '&' or '=' typed in
        // them, or a '+' of Base64, stays inside its form field.
        buffer.append(String.format("rating=%s&", String.valueOf(detail.rating)));
        buffer.append(String.format("title=%s&", encode(detail.title)));
        buffer.append(String.format("ComentsType=%s&", encode(detail.commentsType)));
        buffer.append(String.format("coments=%s&", encode(b64Encoder.encode(detail.comments.getBytes()))));
        buffer.append(String.format("condition=%s&", encode(b64Encoder.encode(info.condition.getBytes()))));
        buffer.append(String.format("price=%s&", encode(b64Encoder.encode(info.inventoriesPrice.getBytes()))));
        buffer.append(String.format("Imageurl=%s&", encode(b64Encoder.encode(info.image.getBytes()))));
        buffer.append(String.format("Linkurl=%s&", encode(b64Encoder.encode(info.link.getBytes()))));
        buffer.append(String.format("seller=%s&", encode(b64Encoder.encode(info.author.getBytes()))));
        buffer.append(String.format("currency=%s&", encode(b64Encoder.encode(info.inventoriesCurrency.getBytes()))));
        // The last field has no trailing '&', so any field appended after it must put one back
        // here.
        buffer.append(String.format("product=%s", encode(b64Encoder.encode(info.title.getBytes()))));

        Log.i("ActionHelper Url:", url);
        Log.i("ActionHelper Body:", buffer.toString());

        try {
            method.setEntity(new StringEntity(buffer.toString(), "UTF-8"));
            HttpResponse response = client.execute(method);

            int statusCode = response.getStatusLine().getStatusCode();
            String content = new String(EntityUtils.toByteArray(response.getEntity()));

            if (statusCode == 200 && content.equalsIgnoreCase("1")) {
                return true;
            }

        } catch (Exception e) {
            return false;
        } finally {
            client.getConnectionManager().shutdown();
        }
        return false;
    }

    /** URL-encodes a form value as UTF-8. */
    private static String encode(String value) {
        // Java guarantees UTF-8 is supported. If encoding still fails, the raw value is returned
        // unencoded.
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return value;
        }
    }

    /**
     * Builds the device query in a fixed order, e.g.
     * AppClientId=...&deviceMode=My+Phone&OSPlatform=Android&appVersion=1.0&Longitude=&Latitude=&UniversalTime=...
     * before any location fix. Only the model is URL-encoded. The client id and the coordinates go
     * in as read from PrefStore, with "" when they are unset.
     */
    public static String commonQueryString(Context context) {
        StringBuilder queryBuilder = new StringBuilder();

        queryBuilder.append("AppClientId=" + PrefStore.getClientId(context));

        String model = Build.MODEL;
        try {
            model = URLEncoder.encode(model, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        queryBuilder.append("&deviceMode=" + model);

        queryBuilder.append("&OSPlatform=Android");

        queryBuilder.append("&appVersion=");
        PackageManager pckManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pckManager.getPackageInfo("cn.melrinex.android", 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String version = packageInfo.versionName;
        queryBuilder.append(version);

        queryBuilder.append("&Longitude=" + PrefStore.getLongitude(context));

        queryBuilder.append("&Latitude=" + PrefStore.getLatitude(context));

        // The timestamp is the device's local time in its default zone, formatted by
        // BuildTimeString as yyyyMMddHHmmss.
        queryBuilder.append("&UniversalTime=" + BuildTimeString.buildTime());

        return queryBuilder.toString();
    }

    /**
     * Review input read by comments. rating is sent as decimal text, title and commentsType are
     * URL-encoded, and comments is Base64 encoded first.
     */
    public class Detail {
        public int rating;
        public String title;
        public String commentsType;
        public String comments;
    }

}
