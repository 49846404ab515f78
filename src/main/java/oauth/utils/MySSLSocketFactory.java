/*
 * Builds Apache HttpClient instances for the API calls. The no-argument overload sets HTTP/1.1,
 * UTF-8 content and 20-second timeouts, then delegates to the overload that registers plain http
 * on port 80 and the platform SSL factory for https on port 443. Each call returns a new client.
 */
package oauth.utils;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * HttpClient for the providers' and the shop server's http and https APIs; https uses the
 * platform's verifying socket factory, so certificates and host names are checked.
 */
public class MySSLSocketFactory {

    public static HttpClient getNewHttpClient() {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
        // The connect and read timeouts are 20000 ms each, so a stalled server ends in an
        // exception rather than blocking the calling thread indefinitely.
        HttpConnectionParams.setConnectionTimeout(params, 20000);
        HttpConnectionParams.setSoTimeout(params, 20000);
        return getNewHttpClient(params);
    }

    public static HttpClient getNewHttpClient(HttpParams params) {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        // The thread-safe connection manager lets one client serve requests from several threads
        // at once.
        return new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
    }
}
