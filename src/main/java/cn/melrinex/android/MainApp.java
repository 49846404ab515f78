/*
 * Holds the app's shared services: a lazily opened writable database, Facebook and Twitter clients
 * built on first use from tokens saved in PrefStore, and login, status and sharing for the four
 * SocialNetwork values. PrefStore keys for each network are picked by indexing TOKEN_KEYS and
 * EXPIRE_KEYS with the enum's ordinal, so both arrays must follow SocialNetwork's declaration
 * order. A login runs through an OAuthDialog whose redirect hook records expiresIn before
 * loginListener saves the token and then either the secret or an absolute expiry. isLogin, share
 * and resetLoginInfo read or clear those same keys. Facebook and Twitter posts run in a PostTask,
 * which reports the outcome with a toast.
 */
package cn.melrinex.android;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import cn.melrinex.android.database.DigMobiDatabase;
import cn.melrinex.android.util.ConvertUriHelper;
import cn.melrinex.android.util.PrefStore;

import com.facebook.android.Facebook;

import oauth.common.Listener;
import oauth.common.OAuth2Base;
import oauth.common.OAuthDialog;
import oauth.common.OAuthException;
import oauth.common.TokenPair;
import oauth.provider.Kaixin;
import oauth.provider.Renren;
import oauth.provider.Sina;
import oauth.provider.SocialNetwork;
import oauth.provider.Tencent;
import oauth.utils.ContentParser;

import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * The application: one database, the Facebook and Twitter clients, and the logins and shares of
 * the other social networks, whose tokens, secrets and expiries are kept in PrefStore.
 */
public class MainApp extends Application {
    /**
     * App id passed to the Facebook client when getFacebook first builds it.
     */
    private static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
    /**
     * Consumer key and secret given to each Twitter client that getTwitter builds; after
     * resetTwitter, the next call builds a new one with them.
     */
    private static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    private static final String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
    // Token keys in the order of SocialNetwork's values.
    private static final String[] TOKEN_KEYS = {PrefStore.KEY_TENCENT_ACCESS_TOKEN,
            PrefStore.KEY_SINA_ACCESS_TOKEN, PrefStore.KEY_KAIXIN_ACCESS_TOKEN, PrefStore.KEY_RENREN_ACCESS_TOKEN};
    /**
     * Expiry keys in the same ordinal order as TOKEN_KEYS. Tencent's slot is null because its
     * OAuth 1.0a token comes with a secret instead of an expiry. isLogin therefore treats a
     * Tencent token as never expiring, and the Tencent branches store KEY_TENCENT_TOKEN_SECRET
     * instead.
     */
    private static final String[] EXPIRE_KEYS = {null, PrefStore.KEY_SINA_ACCESS_TOKEN_EXPIRE,
            PrefStore.KEY_KAIXIN_ACCESS_TOKEN_EXPIRE, PrefStore.KEY_RENREN_ACCESS_TOKEN_EXPIRE};

    /**
     * Set once in onCreate from whether a Twitter access token is saved; nothing in this class
     * updates it afterwards.
     */
    public boolean isTwitterLogin;
    private SQLiteDatabase db;
    private Facebook facebook;
    private Twitter twitter;
    /**
     * Written by the login dialog's redirect hook and read by loginListener.onSuccess, so it holds
     * the value from the latest redirect. When the redirect has no OAuth2Base.ExpiresInKey pair it
     * is null, and the saved expiry becomes empty.
     */
    private String expiresIn; // of the token in the latest login redirect

    @Override
    public void onCreate() {
        super.onCreate();
        // A missing or empty saved token counts as not logged in.
        isTwitterLogin = !TextUtils.isEmpty(PrefStore.getTwitterAccessToken(this));
    }

    /**
     * Synchronized so that concurrent first callers open only one DigMobiDatabase; every later
     * call returns that same writable connection.
     */
    public synchronized SQLiteDatabase getDataBase() {
        if (db == null) {
            db = new DigMobiDatabase(this).getWritableDatabase();
        }
        return db;
    }

    /**
     * Built once. A saved token is restored together with its saved expiry so that isSessionValid
     * can judge it; with no saved token the client starts without a session. resetFacebook clears
     * the field so the next call reloads from PrefStore.
     */
    public Facebook getFacebook() {
        if (facebook == null) {
            facebook = new Facebook(FACEBOOK_APP_ID);
            String token = PrefStore.getFBAccessToken(this);
            if (!TextUtils.isEmpty(token)) {
                facebook.setAccessToken(token);
                facebook.setAccessExpires(PrefStore.getFBExpire(this));
            }
        }
        return facebook;
    }

    public boolean isFacebookLogin() {
        // Builds the client on first use, so the answer reflects the token that was saved when the
        // client was built.
        return getFacebook().isSessionValid();
    }

    public void resetFacebook() {
        facebook = null;
    }

    /**
     * Posts to the user's feed through the Graph API "me/feed" path, sending message and link as
     * form fields.
     */
    public void postStatusToFb(final String message, final String link) {
        new PostTask() {
            @Override
            protected Boolean doInBackground(Void... params) {
                Bundle bundle = new Bundle();
                bundle.putString("message", message);
                bundle.putString("link", link);
                try {
                    // Success means the JSON reply has an "id" field; any exception, including a
                    // reply that is not JSON, ends in the failure toast.
                    return new JSONObject(getFacebook().request("me/feed", bundle, "POST")).has("id");
                } catch (Exception e) {
                    return false;
                }
            }
        }.execute();
    }

    /**
     * Same lazy pattern as getFacebook but synchronized. The access token and its secret are set
     * only when a token is saved, otherwise the client carries just the consumer credentials.
     */
    public synchronized Twitter getTwitter() {
        if (twitter == null) {
            ConfigurationBuilder cb = new ConfigurationBuilder();
            cb.setOAuthConsumerKey(TWITTER_CONSUMER_KEY);
            cb.setOAuthConsumerSecret(TWITTER_CONSUMER_SECRET);
            twitter = new TwitterFactory(cb.build()).getInstance();
            String token = PrefStore.getTwitterAccessToken(this);
            if (!TextUtils.isEmpty(token)) {
                twitter.setOAuthAccessToken(new AccessToken(token, PrefStore.getTwitterTokenSecret(this)));
            }
        }
        return twitter;
    }

    public synchronized void resetTwitter() {
        twitter = null;
    }

    /** The link goes out shortened, which is what the 110-character cap on the message leaves room for. */
    public void postStatusToTwitter(final String message, final String link) {
        new PostTask() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // The status is the message, a space, then the shortened link; any exception
                    // from shortening or posting is reported as a failure.
                    getTwitter().updateStatus(message + " " + getShortUri(link));
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
        }.execute();
    }

    /**
     * Base for the two posts: a subclass does the network work in doInBackground, and
     * onPostExecute turns the Boolean into a success or failure toast on the UI thread, using the
     * application as context.
     */
    private abstract class PostTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPostExecute(Boolean ok) {
            Toast.makeText(MainApp.this, ok ? R.string.str_share_success : R.string.str_share_failed,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /** A saved token that has not expired (tokens saved without an expiry do not expire). */
    public boolean isLogin(SocialNetwork sn) {
        // For example, a saved expiry of 5000 checked at 4000 ms still counts as logged in, and
        // checked at 6000 ms it does not. Tencent's null key and an empty saved expiry both give
        // "", so only the token matters.
        String expire = EXPIRE_KEYS[sn.ordinal()] == null ? "" : PrefStore.loadSetting(this, EXPIRE_KEYS[sn.ordinal()]);
        return !TextUtils.isEmpty(PrefStore.loadSetting(this, TOKEN_KEYS[sn.ordinal()]))
                && (expire.length() == 0 || System.currentTimeMillis() < Long.parseLong(expire));
    }

    /** Opens the network's login page; the token it yields is saved by loginListener. */
    public void login(SocialNetwork sn, Context context) {
        // Wraps the UrlListener that OAuthDialog installs, so expiresIn is taken from each
        // redirect URL before the original listener handles it.
        OAuthDialog dialog = new OAuthDialog(context) {
            @Override
            public void setUrlListener(final UrlListener urlListener) {
                // The redirect carrying the token also tells how long it lasts; loginListener saves that.
                super.setUrlListener(new UrlListener() {
                    @Override
                    public void onRedirect(String url) {
                        expiresIn = ContentParser.parse(url).get(OAuth2Base.ExpiresInKey);
                        urlListener.onRedirect(url);
                    }
                });
            }
        };
        // Tencent goes through the OAuth 1.0a flow with request and access tokens. The other
        // networks use OAuth 2, and any value that is neither Sina nor Kaixin gets a Renren
        // client.
        if (sn == SocialNetwork.Tencent) {
            dialog.oAuthLogin(sn, new Tencent(), loginListener);
        } else {
            dialog.oAuth2Login(sn, sn == SocialNetwork.Sina ? new Sina()
                    : sn == SocialNetwork.Kaixin ? new Kaixin() : new Renren(), loginListener);
        }
    }

    private final OAuthDialog.ResultListener loginListener = new OAuthDialog.ResultListener() {
        @Override
        public void onSuccess(SocialNetwork sn, TokenPair accessTokenPair) {
            // The token goes under the key at the network's ordinal; Tencent then also stores the
            // secret, the others an expiry.
            PrefStore.saveSetting(MainApp.this, TOKEN_KEYS[sn.ordinal()], accessTokenPair.token);
            if (sn == SocialNetwork.Tencent) {
                PrefStore.saveSetting(MainApp.this, PrefStore.KEY_TENCENT_TOKEN_SECRET, accessTokenPair.secret);
            } else {
                // For example, expiresIn "3600" saved at 1000 ms gives 1000 + 3600 * 1000 =
                // 3601000, an absolute time in milliseconds that isLogin compares with the clock.
                // An empty or missing expiresIn saves "", which isLogin reads as no expiry.
                PrefStore.saveSetting(MainApp.this, EXPIRE_KEYS[sn.ordinal()], TextUtils.isEmpty(expiresIn) ? ""
                        : String.valueOf(System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000));
            }
        }
    };

    public void resetLoginInfo(SocialNetwork sn) {
        // Clears by saving empty strings, which isLogin reads as logged out.
        PrefStore.saveSetting(this, TOKEN_KEYS[sn.ordinal()], "");
        if (sn == SocialNetwork.Tencent) {
            PrefStore.saveSetting(this, PrefStore.KEY_TENCENT_TOKEN_SECRET, "");
        } else {
            PrefStore.saveSetting(this, EXPIRE_KEYS[sn.ordinal()], "");
        }
    }

    /** Posts message and link with the saved token; listener gets the network's parsed reply. */
    public void share(SocialNetwork sn, String message, String link, Listener listener) throws OAuthException {
        // Each call builds a fresh provider object holding the saved token. The provider's share
        // checks its parameters and may throw OAuthException before any request is sent.
        String token = PrefStore.loadSetting(this, TOKEN_KEYS[sn.ordinal()]);
        if (sn == SocialNetwork.Tencent) {
            Tencent tencent = new Tencent();
            tencent.setAccessTokenPair(new TokenPair(token,
                    PrefStore.loadSetting(this, PrefStore.KEY_TENCENT_TOKEN_SECRET)));
            tencent.share(message, link, listener);
        } else if (sn == SocialNetwork.Sina) {
            Sina sina = new Sina();
            sina.setAccessToken(token);
            sina.share(message, link, listener);
        } else if (sn == SocialNetwork.Kaixin) {
            Kaixin kaixin = new Kaixin();
            kaixin.setAccessToken(token);
            kaixin.share(message, link, listener);
        } else {
            Renren renren = new Renren();
            renren.setAccessToken(token);
            renren.share(message, link, listener);
        }
    }

    /**
     * Delegates to ConvertUriHelper; postStatusToTwitter uses it for the link in every tweet.
     */
    public String getShortUri(String link) {
        return ConvertUriHelper.convertUri(link);
    }

    public void sendingSms() {
        // Only shows a short toast; nothing is sent from here.
        Toast.makeText(this, R.string.str_sending_sms, Toast.LENGTH_SHORT).show();
    }
}
