/*
 * Implements the client side of OAuth 1.0a. It builds the protocol's default parameters,
 * percent-encodes and normalizes them, signs a request with HMAC-SHA1 and sends POST requests
 * through AsyncRunner. Subclasses implement retrieveRequestToken and retrieveAccessToken, using
 * the helpers here for parameters, signatures, POST bodies and the authorize URL. handRequest
 * sends request-token and access-token results to the OAuth listener and every other result to the
 * general listener.
 */
package oauth.common;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

import sun.misc.BASE64Encoder;

/**
 * Base of OAuth about getting Token with HttpUriRequest using AsynscTask.
 * 说明: OAuth-1.0a,
 */
public abstract class OAuthBase {

    /**
     * Names of the signature methods; getDefaultParameters advertises HMAC-SHA1, which is the
     * method hmacSHA1 computes.
     */
    public static final String HMACSHA1SignatureType = "HMAC-SHA1";
    public static final String RSASHA1SignatureType = "RSA-SHA1";
    public static final String PlainTextSignatureType = "PLAINTEXT";

    protected String consumerKey;
    protected String consumerSecret;

    /**
     * Request token from the first step and access token from the last; each counts as present
     * only when the pair, its token and its secret are all non-null.
     */
    protected TokenPair requestTokenPair;
    protected TokenPair accessTokenPair;
    public static final String OAuthVerifierKey = "oauth_verifier";
    public static final String OAuthCallbackKey = "oauth_callback";
    public static final String OAuthTokenKey = "oauth_token";
    public static final String OAuthTokenSecretKey = "oauth_token_secret";
    public static final String OAuthConsumerKeyKey = "oauth_consumer_key";
    public static final String OAuthSignatureKey = "oauth_signature";
    public static final String OAuthVersionKey = "oauth_version";
    public static final String OAuthTimestampKey = "oauth_timestamp";
    public static final String OAuthNonceKey = "oauth_nonce";
    public static final String OAuthSignatureMethodKey = "oauth_signature_method";
    /**
     * Set through setVerifier; in OAuth 1.0a the verifier is sent with the access-token request.
     */
    protected  String verifier;

    /**
     * Two listeners: oAuthListener receives RequestToken and AccessToken results, and listener
     * receives all other results, as chosen in handRequest.
     */
    private Listener oAuthListener = null;
    private Listener listener = null;

    protected String requestTokenUrl;
    protected String authorizeUrl;
    protected String accessTokenUrl;

    protected OAuthBase(String requestTokenUrl,String authorizeUrl, String accessTokenUrl){
        this.requestTokenUrl = requestTokenUrl;
        this.authorizeUrl = authorizeUrl;
        this.accessTokenUrl = accessTokenUrl;
    }

    public void setConsumer(String consumerKey, String consumerSecret){
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }

    public void setRequestTokenPair(TokenPair requestToken){
        this.requestTokenPair = requestToken;
    }

    /**
     * Test if requestToken and its corresponding tokenSecret are existed.
     * @return True if they are both existed.
     */
    public boolean hasRequestToken(){
        // Empty strings count as present; only nulls make this false.
        return requestTokenPair != null && requestTokenPair.secret != null && requestTokenPair.token != null;
    }

    /**
     * Set Token Pair, including accessToken and tokenSecret
     * @param accessToken
     *                  Token Pair, including accessToken and tokenSecret
     */
    public void setAccessTokenPair(TokenPair accessToken){
        this.accessTokenPair = accessToken;
    }

    public boolean hasAccessToken(){
        return accessTokenPair != null && accessTokenPair.secret != null && accessTokenPair.token != null;
    }

    public abstract void retrieveRequestToken() throws OAuthException;
    public abstract void retrieveAccessToken() throws OAuthException;

    /**
     * Joins the pairs as name=value separated by '&', encoding both sides and keeping list order;
     * e.g. [(b, "x y"), (a, "1")] gives b=x%20y&a=1, and an empty list gives an empty string.
     */
    protected String normalizeRequestParameters(List<NameValuePair> parameters){
        StringBuilder sb = new StringBuilder();
        for (int i = 0;i < parameters.size();i++){
            NameValuePair p = parameters.get(i);
            sb.append(String.format("%s=%s",encode(p.getName()),encode(p.getValue())));
            if (i < parameters.size() -1){
                sb.append("&");
            }
        }
        return sb.toString();
    }

    /**
     * 根据OAuth-1.0a规定的encoding方法对url进行编码
     * @param s 待编码的字符串
     * @return 编码后的字符串
     */
    public static String encode(String s) {
        // A null input encodes to an empty string, so a pair with a null value is written as
        // "name=".
        String encoded = null;
        try {
            if (s == null) {
                return "";
            } else {
                // URLEncoder produces form encoding, and the replacements turn it into OAuth
                // percent-encoding: a space becomes %20 instead of '+', '*' becomes %2A and '~'
                // stays literal; e.g. "a b*~" becomes "a+b*%7E" and then "a%20b%2A~".
                encoded = URLEncoder.encode(s, "UTF-8");
                return encoded.replace("+", "%20").replace("*", "%2A")
                    .replace("%7E", "~").replace("#", "%23");
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this only wraps a checked
            // exception.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public HttpUriRequest getPostRequest(String httpUrl, List<NameValuePair> parameters){
        HttpPost httppost = new HttpPost(httpUrl);
        HttpEntity entity;
        try {
            // The body is the normalized parameter string in the list's current order; if the same
            // list went through sign first, that order is sorted by name, because sign sorts in
            // place.
            String str = normalizeRequestParameters(parameters);
            Log.i("ContentParser", str);
            entity = new StringEntity(str,HTTP.UTF_8);
            httppost.setEntity(entity);
        } catch (java.nio.charset.UnsupportedCharsetException e) {
            Log.i("ContentParser", "UTF-8 encoding unsupported");
        }
        return httppost;
    }

    /**
     * 设置Verifier
     */
    public void setVerifier(String verifier) {
        this.verifier = verifier;
    }

    /**
     * 设置监听器，用于处理过程中结果的返回
     */
    public void setOAuthListener(Listener listener) {
        this.oAuthListener = listener;
    }
    public void setListener(Listener listener){
        this.listener = listener;
    }

    protected String getTimeStamp(){
        // Whole seconds since the epoch; e.g. 1234567890123 ms gives "1234567890".
        return String.valueOf(System.currentTimeMillis() / 1000L);
    }

    protected String getNonce(){
        // A random UUID with its four hyphens removed, which leaves 32 hexadecimal characters.
        return UUID.randomUUID().toString().replace("-","");
    }

    /**
     * Builds the signature base string METHOD&encode(url)&encode(sorted params) and signs it,
     * using secret exactly as given as the HMAC key.
     */
    protected String sign(String requestMethod, String requestUrl, List<NameValuePair> parameters, String secret)
            throws OAuthException {
        String requestMethodUpperCase = requestMethod.toUpperCase();
        String result = String.format("%s&%s&", requestMethodUpperCase, encode(requestUrl));
        // Sorts the caller's list in place, by name only; Collections.sort is stable, so pairs
        // with equal names keep their relative order.
        Collections.sort(parameters, new NameValuePairComparator());
        String params = normalizeRequestParameters(parameters);
        // The normalized string is encoded a second time, so a value "x y" appears as x%2520y in
        // the base string.
        result += encode(params);
        String signature = hmacSHA1(result, secret);
        return signature;
    }

    /**
     * Key and data are converted to bytes with the platform default charset; the 20-byte MAC is
     * Base64-encoded into 28 characters.
     */
    private static String hmacSHA1(String data, String key) {
        byte[] byteHMAC = null;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");

            SecretKeySpec spec = new SecretKeySpec(key.getBytes(), "HmacSHA1");
            mac.init(spec);

            byteHMAC = mac.doFinal(data.getBytes());
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException ignore) {
        }
        BASE64Encoder encoder = new BASE64Encoder();
        String signature = encoder.encode(byteHMAC);
        Log.i("OAuthBase", "signature=" + signature);
        return signature;
    }

    protected List<NameValuePair> getDefaultParameters(){
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        // Five protocol parameters with a fresh timestamp and nonce on every call, so each request
        // signs a different base string; the list is new, so callers may add their own entries
        // before signing.
        parameters.add(new BasicNameValuePair(OAuthConsumerKeyKey, consumerKey));
        parameters.add(new BasicNameValuePair(OAuthSignatureMethodKey, HMACSHA1SignatureType));
        parameters.add(new BasicNameValuePair(OAuthTimestampKey, getTimeStamp()));
        parameters.add(new BasicNameValuePair(OAuthNonceKey, getNonce()));
        parameters.add(new BasicNameValuePair(OAuthVersionKey, "1.0"));
        return parameters;
    }

    /**
     * Appends "?oauth_token=" and the token without encoding, so authorizeUrl must not already
     * carry a query string; e.g. base "/auth" and token "t1" give "/auth?oauth_token=t1".
     */
    public String getAuthorizeUrl(String requestToken){
        StringBuilder sb = new StringBuilder(authorizeUrl);
        sb.append("?");
        sb.append(OAuthTokenKey);
        sb.append("=");
        sb.append(requestToken);
        return sb.toString();
    }

    /**
     * 操作请求
     *
     * @param operation 操作对象
     * @param request 请求内容
     */
    public void handRequest(Operation operation, HttpUriRequest request, Parser parser) {
        // Token-exchange operations report to oAuthListener; every other flag uses the general
        // listener, which may be null, in which case AsyncRunner drops the result.
        Listener tmpListener = this.listener;
        if (operation.getFlag() == OAuthFlag.RequestToken || operation.getFlag() == OAuthFlag.AccessToken){
            tmpListener = oAuthListener;
        }
        AsyncParam asyncParam = new AsyncParam(operation, request, parser, tmpListener);
        Log.i("OAuthBase HandRequest", request.getURI().toString());
        AsyncRunner asyncRunner = new AsyncRunner();
        asyncRunner.execute(asyncParam);
    }

    protected class NameValuePairComparator implements Comparator<NameValuePair>{

        /**
         * Orders pairs by name using String.compareTo, which compares UTF-16 code units; values
         * are not compared.
         */
        @Override
        public int compare(NameValuePair lhs, NameValuePair rhs) {
            return lhs.getName().compareTo(rhs.getName());
        }

        @Override
        public boolean equals(Object o) {
            return false;
        }
    }
}
