/*
 * Runs the first-launch setup as a chain of modal dialogs: a greeting, a background fetch of a
 * client id over HTTPS, a retry prompt if that fails, a display of the stored id, a
 * congratulations message, and finally MainActivity. onCreateDialog maps each local dialog id to
 * its builder, and the positive buttons call showDialog for the next step. The fetch runs in an
 * AsyncTask that reports its outcome only through PrefStore. onPostExecute then reads the stored
 * client id to choose between the retry and almost-done dialogs.
 */
package cn.melrinex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import cn.melrinex.android.util.PrefStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Calendar;

/** 
 * 第一次启动时活动类
 * */
public class FirstTimeShowActivity extends Activity {
	
    /**
     * Lists the characters allowed in a client id. It holds only lowercase hex, so callers
     * lowercase a key before isValidKey checks it.
     */
    private static final String HEX_DIGITS = "1234567890abcdef";
    /**
     * These ids are local to this activity and are routed by onCreateDialog. Their values do not
     * overlap the 100-and-up ids in Constants.
     */
    private static final int DIALOG_GREETING = 1;
    private static final int DIALOG_FETCH_CLIENT_ID = 2;
    private static final int DIALOG_FETCH_CLIENT_ID_AGAIN = 3;
    private static final int DIALOG_ALMOST_DONE = 4;
    private static final int DIALOG_CONGRATULATIONS = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // INVISIBLE hides the bar but keeps its space in the layout while the setup dialogs run.
        findViewById(R.id.navigate_bar).setVisibility(View.INVISIBLE);
        findViewById(R.id.bb_back).setBackgroundResource( R.drawable.bb1);
        // Starts the chain. showDialog builds each id once through onCreateDialog and reuses that
        // dialog until removeDialog discards it.
        showDialog(DIALOG_GREETING);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_GREETING) {
            return createGreetingDialog();
        } else if (id == DIALOG_ALMOST_DONE) {
            return createAlmostDoneDialog();
        } else if (id == DIALOG_CONGRATULATIONS) {
            return createCongratulationsDialog();
        } else if (id == DIALOG_FETCH_CLIENT_ID) {
            return createFetchClientId();
        } else if (id == DIALOG_FETCH_CLIENT_ID_AGAIN) {
            return createFetchClientIdAgain();
        } else {
            // Ids not handled here go to the superclass.
            return super.onCreateDialog(id);
        }
    }

    /**
     * 获取ClientID失败时，询问是否重试
     * @return Dialog
     */
    private Dialog createFetchClientIdAgain() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.icon);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.str_fetch_clientid_fail);
        builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The fetch dialog was removed in onPostExecute, so this recreates it, and
                // creating it starts a new fetch task.
                showDialog(DIALOG_FETCH_CLIENT_ID);
            }
        });
        builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Exit the application
                finish();
            }
        });
        return builder.create();
    }
    /**
     * 调用AsyncTask类，获取ClientID
     * @return Dialog
     * */
    private Dialog createFetchClientId() {
        // The progress dialog is returned straight away while the task runs. Because it cannot be
        // cancelled, the user waits for onPostExecute to replace it.
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setIcon(R.drawable.icon);
        pd.setTitle(R.string.app_name);
        pd.setMessage(getString(R.string.str_fetch_clientid));
        pd.setCancelable(false);
        // The task starts when the dialog is created, not when it is shown. Dialog caching
        // therefore runs it once per creation.
        new AsyncTask<Object, Object, Object>() {

            protected Void doInBackground(Object... params) {
                BufferedReader reader = null;
                String imei = null;
                String deviceMode = null;
                TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                String url = null;
                try {
                    // If getDeviceId returns null, string concatenation puts the text "null" into
                    // the query.
                    imei = tm.getDeviceId();
                    deviceMode = android.os.Build.MODEL;
                    url = buildQueryString(imei, deviceMode);
                    URL u = new URL(url);
                    URLConnection con = u.openConnection();
                    // A stalled server then fails the fetch, which offers the retry dialog.
                    con.setConnectTimeout(10000);
                    con.setReadTimeout(10000);

                    reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    String line = null;
                    StringBuilder sb = new StringBuilder();
                    // readLine strips line terminators, and the lines are joined with no
                    // separator, so a multi-line body becomes one string.
                    line = reader.readLine();
                    while (line != null) {
                        sb.append(line);
                        line = reader.readLine();
                    }
                    String key = sb.toString();
                    int length = key.length();
                    // A key is accepted only if it has 1 to 40 characters and is all hex after
                    // lowercasing. For example, "3F9A" becomes "3f9a" and passes, while "3g9a"
                    // fails at 'g'. The stored value keeps its original case.
                    if (length != 0 && length <= 40 && key.indexOf("\n") == -1
                            && isValidKey(key.toLowerCase())) {
                        // The id and the cleared first-launch flag are written only on success. On
                        // a rejected key or an exception the preferences stay untouched.
                        PrefStore.setClientId(FirstTimeShowActivity.this, sb.toString());
                        PrefStore.setIsFirstLaunch(getApplicationContext(), false);
                    }
                    // Both exit paths return null, so success or failure can only be read back
                    // from PrefStore.
                    return null;
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // The reader is closed on every path, and an exception from close is ignored.
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {

                        }
                    }
                }

                return null;
            }

            // Runs on the UI thread after doInBackground. It checks the stored id, so an id saved
            // by an earlier run would also lead to the almost-done step.
            protected void onPostExecute(Object result) {
                // Dismisses and discards the cached progress dialog, so a later showDialog builds
                // a fresh one and a fresh task.
                removeDialog(DIALOG_FETCH_CLIENT_ID);
                if (TextUtils.isEmpty(PrefStore.getClientId(getApplicationContext()))) {
                    showDialog(DIALOG_FETCH_CLIENT_ID_AGAIN);
                } else {
                    showDialog(DIALOG_ALMOST_DONE);
                }

            }

            private String buildQueryString(String imei, String deviceMode) {
                Calendar cal = Calendar.getInstance();
                //获取当前系统时间
                int year = cal.get(Calendar.YEAR);
                // Calendar.MONTH counts from zero, so one is added to get 1 to 12.
                int month = cal.get(Calendar.MONTH) + 1;
                int date = cal.get(Calendar.DATE);
                // The time comes from the default Calendar, so it uses the device's default time
                // zone.
                int hour_of_day = cal.get(Calendar.HOUR_OF_DAY);
                int minute = cal.get(Calendar.MINUTE);
                int second = cal.get(Calendar.SECOND);
                // Only the model is URL-encoded. If UTF-8 were unsupported, the raw model would be
                // sent; the IMEI is added unencoded.
                String encodedDeviceMode = deviceMode;
                try {
                    encodedDeviceMode = URLEncoder.encode(deviceMode, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                //把imei，deviceMode,time.... 组成一个包含相关信息的，查询的URL
                String queryString = "https://www.clientid.example/AppServer/v1/appclientid?"
                        + "IMEI=" + imei + "&deviceMode=" + encodedDeviceMode
                        + "&OSPlatform=Android&appVersion=1.0&Language=1" + "&UniversalTime=" + year
                        + ((month < 10) ? "0" + month : month) + ((date < 10) ? "0" + date : date)
                        + ((hour_of_day < 10) ? "0" + hour_of_day : hour_of_day)
                        + ((minute < 10) ? "0" + minute : minute)
                        + ((second < 10) ? "0" + second : second);

                // The UniversalTime value is the four-digit year followed by month, day, hour,
                // minute and second, each zero-padded to two digits. For example, month 3, day 5,
                // 9:07:02 adds "0305090702" after the year.
                return queryString;
            }

        }.execute(new Object());
        // Returned to onCreateDialog while the task is already running.
        return pd;
    }

    /**
     *    判断得到的是否有效
     * @param key
     * @return 如果key中只包含十六进制字符，就返回true。否则就返回false
     */
    protected boolean isValidKey(String key) {
        // Stops at the first character not in HEX_DIGITS. An empty key returns true, but the
        // caller's length check already rejects it.
        for (int i = 0, length = key.length(); i < length; i++) {
            if (HEX_DIGITS.indexOf(key.charAt(i)) == -1) {
                return false;
            }
        }
        return true;
    }

    /** 
     * 显示获取成功的弹出框
     * @return Dialog
     */
    private Dialog createCongratulationsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Reuses the greeting layout but replaces its text with the congratulations string.
        View layout = getLayoutInflater().inflate(R.layout.greeting_message, null);

        TextView textView = (TextView) layout.findViewById(R.id.greeting_text);
        textView.setText(R.string.str_congratulations);
        textView.setPadding(10, 10, 10, 10);
        // Makes any links in the message text clickable.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        builder.setView(layout);
        // Not cancellable, so the only way forward is the OK button into MainActivity.
        builder.setCancelable(false);
        builder.setIcon(R.drawable.icon);
        builder.setTitle(R.string.app_name);
        builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Leaves setup for the main screen.
                startMainActivity();
            }

        });
        return builder.create();
    }
    
    /**
     * 如果获取ClientID成功，显示获取成功的弹出框
     * @return Dialog
     */
    private Dialog createAlmostDoneDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View layout = getLayoutInflater().inflate(R.layout.almost_done, null);

        TextView textView = (TextView) layout.findViewById(R.id.greeting_text);
        // Reaching this dialog means onPostExecute found a non-empty stored id.
        String clientId = PrefStore.getClientId(this);
        textView.setPadding(10, 10, 10, 10);
        // The surrounding newlines and spaces put blank space around the shown id.
        textView.setText("\n " + clientId + "\n ");
        TextView textView2 = (TextView) layout.findViewById(R.id.almost_done);
        // Makes links in the second text view clickable.
        textView2.setMovementMethod(LinkMovementMethod.getInstance());
        builder.setView(layout);
        builder.setIcon(R.drawable.icon);
        builder.setTitle(R.string.app_name);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Advances to the final congratulations dialog.
                showDialog(DIALOG_CONGRATULATIONS);
            }
        });
        return builder.create();
    }

    /**
     * 创建欢迎的弹出信息窗口
     * @return Dialog
     */
    private Dialog createGreetingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        // 弹出框的布局 变换成一个view
        View layout = getLayoutInflater().inflate(R.layout.greeting_message, null);
        // 将欢迎和获取ClientID信息加到弹出框中
        TextView textView = (TextView) layout.findViewById(R.id.greeting_text);
        // Makes links in the greeting text clickable; its text comes from the layout itself.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // 设置弹出对话框的布局，并创建弹出框
        builder.setView(layout);
        builder.setCancelable(false);
        builder.setIcon(R.drawable.icon);
        builder.setTitle(R.string.app_name);
        builder.setPositiveButton(R.string.str_agree, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Agreeing starts the fetch, because creating that dialog launches the task.
                showDialog(DIALOG_FETCH_CLIENT_ID);
            }

        });
        builder.setNegativeButton(R.string.str_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Exit the application
                finish();
            }
        });
        return builder.create();
    }

    // get to MainActivity
    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing removes the setup activity, so going back from MainActivity does not return to
        // these dialogs.
        finish();
    }

}
