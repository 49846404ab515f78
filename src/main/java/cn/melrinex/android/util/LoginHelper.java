/*
 * Runs the Facebook SDK authorization flow for an activity and keeps the resulting token.
 * facebookAuth stores the activity, the app and its Facebook object in fields, then starts
 * authorize. The shared listener reads those fields later, so it only works after facebookAuth has
 * run. On success the token and its expiry go to PrefStore; on either error kind a short toast
 * shows the failure text. Cancel does nothing.
 */
package cn.melrinex.android.util;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import cn.melrinex.android.Constants;
import cn.melrinex.android.MainApp;
import cn.melrinex.android.R;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

/**
 * Help class for the third party app login.
 */
public class LoginHelper {
    private Facebook facebook;
    private Activity activity;
    private MainApp app;
    private Facebook.DialogListener facebookListener = new Facebook.DialogListener() {
        @Override
        public void onFacebookError(final FacebookError e) {
            // The toast is posted with runOnUiThread, so it shows on the UI thread whichever
            // thread delivers the callback. A null error just adds an empty reason.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(
                            activity,
                            activity.getResources().getString(R.string.str_login_fail_due_to)
                                    + (e != null ? e.getMessage() : ""), Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void onError(final DialogError e) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(
                            activity,
                            activity.getResources().getString(R.string.str_login_fail_due_to)
                                    + (e != null ? e.getMessage() : ""), Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void onComplete(Bundle values) {
            // The token and expires_in come from the returned bundle. The expiry saved to
            // PrefStore is read back afterwards with getAccessExpires, not the raw expires_in
            // string.
            facebook.setAccessToken(values.getString("access_token"));
            facebook.setAccessExpiresIn(values.getString("expires_in"));
            PrefStore.saveFBAccessToken(activity, facebook.getAccessToken());
            PrefStore.saveFBExpire(activity, facebook.getAccessExpires());
        }

        @Override
        public void onCancel() {
        }
    };

    /**
     * Must be called before the listener fires, because each callback reads the activity and
     * facebook fields set here.
     */
    public void facebookAuth(Activity activity) {
        this.activity = activity;
        this.app = (MainApp) activity.getApplication();
        this.facebook = app.getFacebook();
        facebook.authorize(activity, Constants.PERMISSIONS, facebookListener);
    }

}
