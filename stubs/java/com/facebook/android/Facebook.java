/*
 * Stand-in for the Facebook Android SDK's Facebook class (the Facebook sign-in and Graph API
 * service, which can't be had here). It keeps the token and expiry the app sets and reads;
 * authorize signs in locally with a made-up token, and request answers a post the way the Graph
 * API does: with the new object's id, or an error when no valid session is held.
 */
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.UUID;

public class Facebook {

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    private final String appId;
    private String accessToken;
    private long accessExpires;
    private int posts;

    public Facebook(String appId) {
        this.appId = appId;
    }

    /** Signs in at once; offline_access asks for a token that never expires ("0"). */
    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        Bundle values = new Bundle();
        values.putString("access_token", appId + "|" + UUID.randomUUID().toString().replace("-", ""));
        values.putString("expires_in", Arrays.asList(permissions).contains("offline_access") ? "0" : "86400");
        listener.onComplete(values);
    }

    /**
     * graphPath, params and httpMethod are ignored here; the SDK sends them to the Graph API.
     */
    public String request(String graphPath, Bundle params, String httpMethod)
            throws MalformedURLException, IOException {
        if (!isSessionValid()) {
            return "{\"error\":{\"type\":\"OAuthException\",\"message\":\"An active access token must be used\"}}";
        }
        return "{\"id\":\"" + Math.abs(accessToken.hashCode()) + "_" + (++posts) + "\"}";
    }

    public boolean isSessionValid() {
        return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public long getAccessExpires() {
        return accessExpires;
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    public void setAccessExpires(long time) {
        accessExpires = time;
    }

    public void setAccessExpiresIn(String expiresIn) {
        if (expiresIn != null && !expiresIn.equals("0")) {
            setAccessExpires(System.currentTimeMillis() + Integer.parseInt(expiresIn) * 1000L);
        }
    }
}
