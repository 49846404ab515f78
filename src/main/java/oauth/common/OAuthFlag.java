/*
 * Tells which OAuth 1 step an Operation reports.
 */
package oauth.common;

public enum OAuthFlag {
	RequestToken, AccessToken
}
