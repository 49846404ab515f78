/*
 * Callback receiving an operation and its parsed result map, which AsyncRunner passes as null
 * after an I/O failure.
 */
package oauth.common;

import java.util.Map;

public interface Listener {
    public void onFinished(Operation<?> operation, Map<String, String> result);
}
