/*
 * Kaixin001 client built on OAuth2Base. The constructor sets the authorize endpoint and the
 * implicit-grant consumer: client id, response type "token" and redirect URL. getAuthorizeUrl
 * appends the base's default parameters plus a mobile display flag. share posts one record
 * carrying the saved access token and hands the reply to OAuth2Parser and the listener.
 */
package oauth.provider;

import java.util.ArrayList;
import java.util.List;

import oauth.common.Listener;
import oauth.common.OAuth2Base;
import oauth.common.OAuthException;
import oauth.common.OAuthParam;
import oauth.common.Operation;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Kaixin001, OAuth 2 implicit flow: the token arrives in the redirect's fragment.
 */
public class Kaixin extends OAuth2Base {
    private static final String CLIENT_ID = "YOUR_KAIXIN_APP_KEY";

    public Kaixin() {
        super("https://api.kaixin001.com/oauth2/authorize");
        // Response type "token" asks for the implicit grant, so no client secret is configured.
        setConsumer(CLIENT_ID, "token", "http://www.kaixin001.com/");
    }

    @Override
    public String getAuthorizeUrl() throws OAuthException {
        OAuthParam.check(new OAuthParam[] {OAuthParam.Consumer}, this);
        // The default parameters are form-encoded as UTF-8; the display flag is appended after
        // them unencoded.
        return authorizeUrl + "?" + URLEncodedUtils.format(getDefaultParameters(), "UTF-8") + "&display=mobile";
    }

    /**
     * Adds a record (records/add); the reply carries its "rid" on success.
     */
    public void share(String message, String link, Listener listener) throws OAuthException {
        OAuthParam.check(new OAuthParam[] {OAuthParam.AccessTokenPair}, this);
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new BasicNameValuePair(AccessTokenKey, accessToken));
        // Message and link are joined with one space into a single content field.
        parameters.add(new BasicNameValuePair("content", message + " " + link));
        setListener(listener);
        handRequest(new Operation<KaixinFlag>(KaixinFlag.Share), getPostRequest("https://api.kaixin001.com/records/add.json", parameters), new OAuth2Parser());
    }
}
