/*
 * Renren client built on OAuth2Base, using the implicit grant with a fixed redirect page.
 * getAuthorizeUrl encodes the default parameters and adds a mobile display flag. share calls the
 * REST server's share.share method with the saved access token and passes the parsed reply to the
 * listener.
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
 * Renren, OAuth 2 implicit flow: the token arrives in the redirect's fragment.
 */
public class Renren extends OAuth2Base {
    private static final String CLIENT_ID = "YOUR_RENREN_APP_KEY";

    public Renren() {
        super("https://graph.renren.com/oauth/authorize");
        // Response type "token" puts the access token in the redirect, so no client secret is
        // needed here.
        setConsumer(CLIENT_ID, "token", "http://graph.renren.com/oauth/login_success.html");
    }

    @Override
    public String getAuthorizeUrl() throws OAuthException {
        OAuthParam.check(new OAuthParam[] {OAuthParam.Consumer}, this);
        // The default parameters are form-encoded as UTF-8, and the mobile display flag is
        // appended unencoded after them.
        return authorizeUrl + "?" + URLEncodedUtils.format(getDefaultParameters(), "UTF-8") + "&display=mobile";
    }

    /**
     * Shares the link with the message as comment (share.share); the reply carries the share "id" on success.
     */
    public void share(String message, String link, Listener listener) throws OAuthException {
        OAuthParam.check(new OAuthParam[] {OAuthParam.AccessTokenPair}, this);
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new BasicNameValuePair(AccessTokenKey, accessToken));
        // Renren's REST endpoint takes the method name, API version and reply format as ordinary
        // form fields beside the token. Unlike the other providers, the link goes in url and the
        // message in comment instead of being joined.
        parameters.add(new BasicNameValuePair("method", "share.share"));
        parameters.add(new BasicNameValuePair("v", "1.0"));
        parameters.add(new BasicNameValuePair("format", "JSON"));
        parameters.add(new BasicNameValuePair("type", "6"));
        parameters.add(new BasicNameValuePair("url", link));
        parameters.add(new BasicNameValuePair("comment", message));
        setListener(listener);
        handRequest(new Operation<RenrenFlag>(RenrenFlag.Share), getPostRequest("https://api.renren.com/restserver.do", parameters), new OAuth2Parser());
    }
}
