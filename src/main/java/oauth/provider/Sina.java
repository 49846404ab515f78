/*
 * Sina Weibo client built on OAuth2Base. The constructor sets the implicit-grant consumer and the
 * default redirect page, and getAuthorizeUrl adds a mobile display flag to the encoded default
 * parameters. share posts a status made of the message and the link with the saved access token,
 * and the listener receives the OAuth2Parser result.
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
 * Sina Weibo, OAuth 2 implicit flow: the token arrives in the redirect's fragment.
 */
public class Sina extends OAuth2Base {
    private static final String CLIENT_ID = "YOUR_SINA_APP_KEY";

    public Sina() {
        super("https://api.weibo.com/oauth2/authorize");
        // Response type "token" asks for the implicit grant, so no client secret is configured.
        setConsumer(CLIENT_ID, "token", "https://api.weibo.com/oauth2/default.html");
    }

    @Override
    public String getAuthorizeUrl() throws OAuthException {
        OAuthParam.check(new OAuthParam[] {OAuthParam.Consumer}, this);
        return authorizeUrl + "?" + URLEncodedUtils.format(getDefaultParameters(), "UTF-8") + "&display=mobile";
    }

    /**
     * Posts a weibo (statuses/update); the reply carries its "id" on success.
     */
    public void share(String message, String link, Listener listener) throws OAuthException {
        OAuthParam.check(new OAuthParam[] {OAuthParam.AccessTokenPair}, this);
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new BasicNameValuePair(AccessTokenKey, accessToken));
        // The status text is the message, a space, then the link, sent as one form field.
        parameters.add(new BasicNameValuePair("status", message + " " + link));
        setListener(listener);
        handRequest(new Operation<SinaFlag>(SinaFlag.Share), getPostRequest("https://api.weibo.com/2/statuses/update.json", parameters), new OAuth2Parser());
    }
}
