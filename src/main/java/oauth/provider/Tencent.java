/*
 * OAuth 1.0a client for Tencent Weibo. retrieveRequestToken, retrieveAccessToken and share each
 * take OAuthBase's default parameters, add their own fields and go through post. post signs the
 * request with the consumer secret and the current step's token secret, appends the signature and
 * sends the form body. The steps run in order: the access-token step needs the request token pair
 * and the verifier, and share needs the access token pair. Replies are parsed by ContentParser,
 * which accepts both form-encoded and JSON bodies.
 */
package oauth.provider;

import java.util.List;

import oauth.common.Listener;
import oauth.common.OAuthBase;
import oauth.common.OAuthException;
import oauth.common.OAuthFlag;
import oauth.common.OAuthParam;
import oauth.common.Operation;
import oauth.common.Parser;
import oauth.utils.ContentParser;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Tencent Weibo, OAuth 1.0a. Parameter values are added as they are; OAuthBase encodes them for
 * the request body and the signature base string.
 */
public class Tencent extends OAuthBase {
    private static final String HOST = "https://open.t.qq.com";
    private static final String APP_KEY = "YOUR_TENCENT_APP_KEY";
    private static final String APP_SECRET = "YOUR_TENCENT_APP_SECRET";

    /**
     * Shared by every request from this instance.
     */
    private final Parser parser = new Parser() {
        @Override
        public java.util.Map<String, String> parse(String content) {
            return ContentParser.parse(content);
        }
    };

    public Tencent() {
        super(HOST + "/cgi-bin/request_token", HOST + "/cgi-bin/authorize", HOST + "/cgi-bin/access_token");
        setConsumer(APP_KEY, APP_SECRET);
    }

    @Override
    public void retrieveRequestToken() throws OAuthException {
        OAuthParam.check(new OAuthParam[] {OAuthParam.Consumer}, this);
        List<NameValuePair> parameters = getDefaultParameters();
        parameters.add(new BasicNameValuePair(OAuthCallbackKey, "null"));
        post(OAuthFlag.RequestToken, requestTokenUrl, parameters, "");
    }

    @Override
    public void retrieveAccessToken() throws OAuthException {
        // The request token and the verifier from the authorize step must already be set.
        OAuthParam.check(new OAuthParam[] {OAuthParam.Consumer, OAuthParam.RequestTokenPair, OAuthParam.Verifier}, this);
        List<NameValuePair> parameters = getDefaultParameters();
        parameters.add(new BasicNameValuePair(OAuthTokenKey, requestTokenPair.token));
        parameters.add(new BasicNameValuePair(OAuthVerifierKey, verifier));
        // At this step the request token's secret is the token-secret half of the signing key.
        post(OAuthFlag.AccessToken, accessTokenUrl, parameters, requestTokenPair.secret);
    }

    /**
     * Posts a weibo (t/add); the reply's "errcode" is "0" on success.
     */
    public void share(String message, String link, Listener listener) throws OAuthException {
        // The access token pair must be set first, as MainApp.share does with the saved token and
        // secret.
        OAuthParam.check(new OAuthParam[] {OAuthParam.Consumer, OAuthParam.AccessTokenPair}, this);
        List<NameValuePair> parameters = getDefaultParameters();
        parameters.add(new BasicNameValuePair(OAuthTokenKey, accessTokenPair.token));
        parameters.add(new BasicNameValuePair("format", "json"));
        parameters.add(new BasicNameValuePair("content", message + " " + link));
        parameters.add(new BasicNameValuePair("clientip", "127.0.0.1"));
        setListener(listener);
        // Signed with the access token's secret.
        post(TencentFlag.Share, HOST + "/api/t/add", parameters, accessTokenPair.secret);
    }

    private void post(Object flag, String url, List<NameValuePair> parameters, String tokenSecret)
            throws OAuthException {
        // The signing key is the encoded consumer secret and token secret joined by "&", the OAuth
        // 1.0a form of the key.
        String signature = sign("POST", url, parameters, encode(consumerSecret) + "&" + encode(tokenSecret));
        // The signature is added only after signing, so it is not part of its own base string.
        parameters.add(new BasicNameValuePair(OAuthSignatureKey, signature));
        handRequest(new Operation<Object>(flag), getPostRequest(url, parameters), parser);
    }
}
