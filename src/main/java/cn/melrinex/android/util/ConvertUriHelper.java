/*
 * Asks a remote convertURL endpoint to rewrite a link and returns the first line of its reply in
 * place of the input. The link is URL-encoded into the linkurl parameter. The reader and the
 * connection are released in finally.
 */
package cn.melrinex.android.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class ConvertUriHelper {
	
	public static String convertUri(String originalUri) {
		String poweredUrl = null;
		
		InputStream in = null;
		HttpURLConnection conn = null;
		
		BufferedReader bf = null;
		
		try {
			poweredUrl = "http://www.shopserver.example/ApiServer/v1/convertURL?linkurl="
					+ URLEncoder.encode(originalUri, "UTF-8");
			URL url = new URL(poweredUrl);
			conn = (HttpURLConnection) url.openConnection();
			in = conn.getInputStream();
			
			bf = new BufferedReader(new InputStreamReader(in));
			
			// On a malformed URL or I/O error the input link is returned unchanged. An empty reply
			// makes readLine return null, and that null is returned.
			originalUri = bf.readLine();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (bf != null) {
				try {
					bf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		
		return originalUri;
	}
}
