package oauth.utils;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a provider's reply or redirect into name-value pairs: the top level of a JSON object, or the
 * pairs of a form body or of a URL's query and fragment.
 */
public class ContentParser {

    public static Map<String, String> parse(String content) {
        Map<String, String> map = new HashMap<String, String>();
        if (content == null) {
            return map;
        }
        content = content.trim();
        // Only text starting with "{" is read as JSON. Invalid JSON gives an empty map, and nested
        // values become their JSON text.
        if (content.startsWith("{")) {
            try {
                JSONObject json = new JSONObject(content);
                for (Iterator<String> it = json.keys(); it.hasNext();) {
                    String key = it.next();
                    map.put(key, json.get(key).toString());
                }
            } catch (JSONException e) {
            }
            return map;
        }
        // With no '?', indexOf gives -1 and the whole text is kept, so a bare form body works too.
        // '#' becomes '&', so fragment pairs join query pairs: "cb#a=1&b=2" yields a and b.
        content = content.substring(content.indexOf('?') + 1).replace('#', '&');
        for (String pair : content.split("&")) {
            int i = pair.indexOf('=');
            // Pairs without '=' or with an empty name are skipped. A repeated name keeps its last
            // value.
            if (i > 0) {
                map.put(pair.substring(0, i), decode(pair.substring(i + 1)));
            }
        }
        return map;
    }

    /**
     * Malformed percent escapes are returned undecoded.
     */
    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }
}
