/*
 * Runs one HTTP request off the UI thread with an SSL-capable client and parses the response body
 * into a string map. The result goes, together with the originating operation, to the listener on
 * the UI thread.
 */
package oauth.common;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import oauth.utils.MySSLSocketFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.util.EntityUtils;

public class AsyncRunner extends AsyncTask<AsyncParam, Object,  Map<String, String>> {

    private AsyncParam asyncParam;
    private HttpClient clientForSsl ;

    @Override
    protected  Map<String, String> doInBackground(AsyncParam... asyncParams) {
        // Kept in a field because onPostExecute needs the operation and the listener after the
        // background work has ended.
        asyncParam = asyncParams[0];
        return doWithSslHandler();
    }

    public Map<String, String> doWithSslHandler() {
        clientForSsl = MySSLSocketFactory.getNewHttpClient();
        Map<String, String> result = new HashMap<String, String>();
        try {
            HttpResponse response = clientForSsl.execute(asyncParam.request);
            // The body is decoded with the platform default charset before parsing.
            String content = new String(EntityUtils.toByteArray(response.getEntity()));
            Log.i("AsyncRunner_doWithSslHandle", "Server Return:" + content);
            result = asyncParam.parser.parse(content);
        } catch (IOException e) {
            Log.e("AsyncRunner_doWithSslHandle", String.valueOf(e.getMessage()));
            // An I/O failure is reported as a null map, so listeners must handle null.
            result = null;
        } finally {
            // Each run creates its own client, so its connection manager is shut down whether or
            // not the request succeeded.
            clientForSsl.getConnectionManager().shutdown();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Map<String, String> result) {
        // Without a listener the result is discarded.
        if (asyncParam.listener != null){
            asyncParam.listener.onFinished(asyncParam.operation, result);
        }
    }
}
