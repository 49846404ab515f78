/*
 * Shows an undecorated login dialog that collects a username and password and exchanges them for
 * an OAuth access token on a background task. Clicks on the login button go through the listener
 * field, which checks both inputs, shows the waiting overlay and starts LoginTwitterTask with an
 * Account holding the typed values. The task builds its own twitter4j client with basic
 * authorization and requests a token. onPostExecute hides the overlay and either reports the
 * failure by toast, or stores the token and secret through PrefStore, applies them to the
 * application's shared Twitter instance, marks the application logged in and dismisses the dialog.
 */
package cn.melrinex.android.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.melrinex.android.MainApp;
import cn.melrinex.android.R;
import cn.melrinex.android.util.PrefStore;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.BasicAuthorization;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * 说明: TwitterDialog 登陆Twitter账号对话框
 */
public class TwitterDialog extends Dialog implements View.OnClickListener {



    /**
     * Input fields and login button are bound in the constructor from twitter_login_dialog;
     * waitingView is the overlay shown while the login task runs.
     */
    EditText usernameEdit;
    EditText passwordEdit;
    Button loginButton;
    View waitingView;


    /**
     * Application context used for toasts, preferences and the window service; the activity is
     * kept to reach the MainApp application object.
     */
    Context context;
    Activity activity;
    /**
     * Set to the application's shared client on each login click; the background task builds and
     * uses a separate client of its own.
     */
    Twitter twitter;

    public TwitterDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        this.context = activity.getApplicationContext();
        // The no-title feature must be requested before setContentView, because the window rejects
        // feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.twitter_login_dialog);
        usernameEdit = (EditText) findViewById(R.id.username);
        passwordEdit = (EditText) findViewById(R.id.password);
        loginButton = (Button) findViewById(R.id.login_twitter);
        waitingView = findViewById(R.id.twitter_Login_waiting);
        // Registering the listener makes the overlay clickable, so taps on it are consumed; the
        // listener acts only for the login button, so those taps do nothing.
        waitingView.setOnClickListener(listener);
        waitingView.setVisibility(View.GONE);

        loginButton.setOnClickListener(listener);

        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        WindowManager.LayoutParams p = getWindow().getAttributes();
        // The dialog is 90% as wide as the default display, e.g. a 1080 px display gives a 972 px
        // wide dialog.
        p.width = (int) (d.getWidth() * 0.9);
        // The dialog is drawn at 90% opacity, and the screen behind it is dimmed by half.
        p.alpha = 0.9f;
        p.dimAmount = 0.5f;
        getWindow().setAttributes(p);
        getWindow().setGravity(Gravity.CENTER);
    }

    @Override
    public void onClick(View v) {
        // Same validation and launch sequence as the listener field: an empty username or password
        // shows a toast and returns before any network work starts.
        String username = usernameEdit.getText().toString();
        if (TextUtils.isEmpty(username)) {
            Toast.makeText(context, R.string.str_username_is_empty, Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        String password = passwordEdit.getText().toString();
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(context, R.string.str_password_is_empty, Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        twitter = ((MainApp) activity.getApplication()).getTwitter();

        // The overlay goes up before the task starts, so the form stays covered for the whole
        // request; onPostExecute hides it again.
        showProgressDialog(true);
        new LoginTwitterTask().execute(new Account(username, password));

    }

    View.OnClickListener listener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            // Only the login button starts a login; clicks coming from the waiting overlay fall
            // through and are ignored.
            if(v == loginButton){
                String username = usernameEdit.getText().toString();
                if (TextUtils.isEmpty(username)) {
                    Toast.makeText(context, R.string.str_username_is_empty, Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
                String password = passwordEdit.getText().toString();
                if (TextUtils.isEmpty(password)) {
                    Toast.makeText(context, R.string.str_password_is_empty, Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                twitter = ((MainApp) activity.getApplication()).getTwitter();

                showProgressDialog(true);
                new LoginTwitterTask().execute(new Account(username,password));
            }
        }
    };

    /**
     * Shows or hides the waiting overlay; when showing, it first matches the overlay's height to
     * the dialog window's height setting.
     */
    private void showProgressDialog(boolean bShow){
        if (bShow){
            WindowManager.LayoutParams p = getWindow().getAttributes();
            ViewGroup.LayoutParams params = waitingView.getLayoutParams();
            // Copies the window's layout height value onto the overlay, so the overlay takes the
            // same height setting as the dialog window.
            params.height = p.height;
            waitingView.setLayoutParams(params);
            waitingView.setVisibility(View.VISIBLE);
        }else{
            waitingView.setVisibility(View.GONE);
        }
    }

    /**
     * Carries the credentials from the UI thread into the background task; one is built for each
     * login click.
     */
    class Account{
        String password;
        String username;

        Account(String username,String password){
            this.password = password;
            this.username = username;
        }
    }

    private class LoginTwitterTask extends AsyncTask<Account,Object,AccessToken> {

        /**
         * Holds the failure from doInBackground so that onPostExecute, on the UI thread, can show
         * its message; it stays null when the call did not throw.
         */
        private TwitterException mException;
        @Override
        protected AccessToken doInBackground(Account... params) {
            Account param = params[0];

            ConfigurationBuilder cb = new ConfigurationBuilder();
            cb.setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY");
            cb.setOAuthConsumerSecret("YOUR_TWITTER_CONSUMER_SECRET");
            Configuration conf = cb.build();

            TwitterFactory fac = new TwitterFactory(conf);
            // A fresh client per login, configured with the consumer key and secret above and
            // authenticated with the typed credentials, separate from the application's shared
            // client.
            Twitter twitter = fac.getInstance(new BasicAuthorization(param.username, param.password));
            AccessToken accessToken = null;
            try {
                // A TwitterException is stored rather than thrown, and accessToken then stays
                // null, which signals failure to onPostExecute.
                accessToken = twitter.getOAuthAccessToken();

            } catch (TwitterException e) {
                mException = e;
            }

            return accessToken;
        }

        @Override
        protected void onPostExecute(AccessToken accessToken) {
            super.onPostExecute(accessToken);
            // If the dialog was dismissed while the request ran, the result is dropped: nothing is
            // saved and no toast appears.
            if (TwitterDialog.this.isShowing()){
                showProgressDialog(false);
                // Null means failure: with a stored exception, its message follows the localized
                // failure prefix; without one, the generic network-error string is shown.
                if (accessToken == null){
                    String s = context.getString(R.string.str_login_fail_due_to);
                    if (mException != null){
                        Toast.makeText(context,s + " " + mException.getMessage(),Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(context, R.string.str_network_error, Toast.LENGTH_SHORT).show();
                    }
                }else {
                    // Token and secret are persisted first and then read back from PrefStore to
                    // build the AccessToken for the shared client, so the live client uses exactly
                    // what was stored.
                    PrefStore.saveTwitterAccessToken(context,accessToken.getToken());
                    PrefStore.saveTwitterTokenSecret(context,accessToken.getTokenSecret());
                    Toast.makeText(context,R.string.str_login_success,Toast.LENGTH_SHORT).show();

                    Twitter twitter = ((MainApp) activity.getApplication()).getTwitter();
                    String token = PrefStore.getTwitterAccessToken(context);
                    String secret = PrefStore.getTwitterTokenSecret(context);
                    AccessToken t = new AccessToken(token,secret);
                    twitter.setOAuthAccessToken(t);
                    
                    ((MainApp)context).isTwitterLogin = true;
                    // Dismissing only on success keeps the form open for another attempt after a
                    // failure.
                    dismiss();
                }
            }
        }
    }
}
