/*
 * Shared base for OAuth 2 clients. It stores the client id, response type, redirect URI, secret
 * and access token, and builds form-encoded POST requests. Subclasses supply getAuthorizeUrl and
 * can build a request from getDefaultParameters and getPostRequest. handRequest then sends the
 * request through AsyncRunner, and the listener set here receives the result parsed by the given
 * parser, for example OAuth2Parser.
 */
package oauth.common;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oauth.utils.ContentParser;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 说明: Base of OAuth
 */
public abstract class OAuth2Base {

    protected String authorizeUrl;

    protected String client_id;
    protected String response_type;
    protected String secret;
    protected String redirect_uri;
    protected String accessToken;

    protected Listener listener = null;

    protected OAuth2Base(String authorizeUrl){
        this.authorizeUrl = authorizeUrl;
    }

    protected void setConsumer(String client_id, String response_type, String redirect_uri){
        this.client_id = client_id;
        this.response_type = response_type;
        this.redirect_uri = redirect_uri;
    }

    /**
     * Returns a new list on each call, so callers may append their own pairs; any values still
     * null from setConsumer are added as they are.
     */
    protected List<NameValuePair> getDefaultParameters(){
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new BasicNameValuePair("client_id", client_id));
        parameters.add(new BasicNameValuePair("response_type", response_type));
        parameters.add(new BasicNameValuePair("redirect_uri", redirect_uri));
        return parameters;
    }

    /**
     * 设置监听器
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setAccessToken(String token){
        this.accessToken = token;
    }
    
    public void setSecret(String secret){
    	this.secret=secret;
    }

    protected HttpUriRequest getPostRequest(String httpUrl, List<? extends NameValuePair> parameters){
        HttpPost httppost = new HttpPost(httpUrl);
        HttpEntity entity;
        try {
            // The pairs are form-encoded in UTF-8; if that encoding were rejected, the POST is
            // returned without a body.
            entity = new UrlEncodedFormEntity(parameters, "UTF-8");
            Log.i("ContentParser", EntityUtils.toString(entity));
            httppost.setEntity(entity);
        } catch (UnsupportedEncodingException e) {
            Log.i("ContentParser", "UTF-8 encoding unsupported");
        } catch (IOException e) {
        }
        return httppost;
    }

    public void handRequest(Operation<?> op, HttpUriRequest request, Parser parser){
        // The listener is captured at this point, so a later setListener call does not change
        // where this request's result is delivered.
        AsyncParam asyncParam = new AsyncParam(op, request, parser, listener);
        Log.i("OAuthBase2 HandRequest", request.getURI().toString());
        AsyncRunner asyncRunner = new AsyncRunner();
        asyncRunner.execute(asyncParam);
    }

    public abstract String getAuthorizeUrl() throws OAuthException;

    public static final String AccessTokenKey = "access_token";
    public static final String ExpiresInKey = "expires_in";

    /**
     * Turns a response body into a key/value map by delegating to ContentParser.
     */
    public class OAuth2Parser implements Parser{

		@Override
		public Map<String, String> parse(String uri) {
			return ContentParser.parse(uri);
		}
		
	}
}
