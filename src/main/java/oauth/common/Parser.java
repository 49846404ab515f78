package oauth.common;

import java.util.Map;

/**
 * Turns a provider response into a name-to-value map.
 */
public interface Parser {
	/**
	 * Method that will parse content received from the provider
	 * @param content to parse
	 * @return a map with key(s) being the name of the parameters and the value being the corresponding value.
	 */
	Map<String, String> parse(String content);
}
