/*
 * Runs the app's main screen: a title bar, a content area and a bottom navigation bar whose
 * buttons choose which DigMobiView fills the content area. Each switch is posted to mHandler and
 * runs in one order: clear the container, pause the old view, fetch the new one from ViewHelper,
 * resume it and add it. mCurrentView is the shared state that activity lifecycle calls and the
 * back key are forwarded to. Typed and spoken searches both start SearchingActivity with the
 * keywords and a type picked by the 13-or-14-digit barcode rule. Dialogs are built on demand by ID
 * in onCreateDialog.
 */
package cn.melrinex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.melrinex.android.location.LocationHelper;
import cn.melrinex.android.util.ActionHelper;
import cn.melrinex.android.util.LoginHelper;
import cn.melrinex.android.util.PrefStore;
import cn.melrinex.android.view.DigMobiView;
import cn.melrinex.android.view.TwitterDialog;
import cn.melrinex.android.view.ViewHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import oauth.provider.SocialNetwork;

/**
 * 这是本应用的主Activity类，用户界面主要分成三块: 标题工具栏,内容区域,底部导航栏 内容部分根据底部导航栏点选对应改变
 */
public class MainActivity extends Activity implements Constants,
        View.OnClickListener {
    /*
     * 以下为本类中使用到的Dialog常量ID及语音识别请求码
     */
    private static final int DIALOG_EXIT_MELRINEX = 202;
    /**
     * These IDs and the ones inherited from Constants share the case labels of the switch in
     * onCreateDialog, so two IDs with the same value would not compile.
     */
    private static final int DIALOG_ENTER_CORRECT_KEYWORDS = 0;
    private static final int DIALOG_GPS_ENABLE = 255;
    private static final int DIALOG_NETWORK_ENABLE = 256;
    private static final int DIALOG_VOICE_SEARCH = 257;
    /**
     * Matched against the request code in onActivityResult to pick out the speech recognizer's
     * reply.
     */
    private static final int VOICE_RECOGNITION_REQUEST_CODE = 1;
    // 主界面的一些控件
    private ViewGroup mViewContent;
    /**
     * Its visibility and slide animations are driven by setNavigateBarVisibility.
     */
    private View navigateBar;
    private TextView title;
    /**
     * Supplies the DigMobiView for each ViewFlag; onBackPressed fetches the same helper again
     * through getInstance(this) to close every view it holds.
     */
    private ViewHelper mViewHelper;

    // 存放代表导航工具栏各图标的ImageView
    List<ImageView> imageViewList = new ArrayList<ImageView>();

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on
     * that thread after the current event or lifecycle call returns.
     */
    Handler mHandler = new Handler();
    /**
     * The view now shown in mViewContent. It gets onResume when it is swapped in and onPause when
     * it is replaced or the activity pauses. It stays null until the first posted swap runs.
     */
    private DigMobiView mCurrentView;
    private MainApp app;

    /**
     * Template for the reset-login prompts; onCreateDialog and the reset dialog builders replace
     * each "_1" with a network's display name.
     */
    private String resetStr;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast holds only while the application class declared for this app is MainApp,
        // otherwise a ClassCastException is thrown here.
        app = (MainApp) getApplication();
        mViewHelper = ViewHelper.getInstance(this);
        // 设置对应的布局文件
        setContentView(R.layout.main);
        // Gives the bottom bar its background image in code, on top of whatever the layout sets.
        findViewById(R.id.bb_back).setBackgroundResource(R.drawable.bb1);
        // 内容区域的容器
        mViewContent = (ViewGroup) findViewById(R.id.view_content);
        // 主工具栏中的按钮组(显示于底部)
        navigateBar = findViewById(R.id.navigate_bar);

        // 把主工具栏中的按钮加以保存以便后用
        imageViewList.add((ImageView) findViewById(R.id.navigate_bookmark));
        // The list order does not matter: navigate_onClick clears the background of every entry
        // before it highlights the tapped one.
        imageViewList.add((ImageView) findViewById(R.id.navigate_enter));
        imageViewList.add((ImageView) findViewById(R.id.navigate_history));
        imageViewList.add((ImageView) findViewById(R.id.navigate_scan));
        imageViewList.add((ImageView) findViewById(R.id.navigate_setting));
        // 工具栏中的标题控件
        title = (TextView) findViewById(R.id.main_title_text);
        // 得到重置token时的提示字符串，其中"_1"会被替换为对应的网站名
        resetStr = getResources().getString(R.string.str_reset_accesstoken);
        // 当启动应用时，默认选择扫描二维码
        ((ImageView) findViewById(R.id.navigate_scan))
                .setBackgroundResource(R.drawable.t_back);
        // 内容中的扫描二维码界面插入mViewContent中
        mHandler.post(new Runnable() {
            // The swap is posted because onResume runs inside the same launch step as onCreate.
            // The view is added only after that, so it resumes here and not through onResume.
            public void run() {
                setTitle(R.string.str_main_scan);
                mViewContent.removeAllViews();
                // Null on first launch, so no pause is sent here.
                if (mCurrentView != null) {
                    mCurrentView.onPause();
                }
                mCurrentView = mViewHelper
                        .getDigMobiView(ViewHelper.ViewFlag.ScanCodeView);
                mCurrentView.onResume();
                mViewContent.addView(mCurrentView.getView(),
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                                ViewGroup.LayoutParams.FILL_PARENT));
            }
        });
        // 检查网络设置，如果连接没建立则提示用户
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns null when there is no default network, which the next check treats the same as a
        // link that is not connected or connecting.
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnectedOrConnecting()) {
            showDialog(DIALOG_NETWORK_ENABLE);
        }

        // 查看GPS有没有打开,没有的话提示GPS打开
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, so network-based location being on still brings up the
        // prompt.
        boolean gpsOpened = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gpsOpened) {
            showDialog(DIALOG_GPS_ENABLE);
        }
        // 检查软件是否需要更新
        DigmobiService.checkNewVersion(this);
        // 输出公共查询参数
        Log.i("Comments", ActionHelper.commonQueryString(this));
    }

    /**
     * Overrides Activity.setTitle(int), so the text goes to the title bar TextView found in
     * onCreate instead of the window title.
     */
    public void setTitle(int resId) {
        title.setText(resId);
    }

    public void setTitle(String str) {
        title.setText(str);
    }

    /**
     * Built on first use in setNavigateBarVisibility and reused after that, each with its listener
     * attached once.
     */
    Animation up_in, down_out;

    @SuppressWarnings("deprecation")
    public void setNavigateBarVisibility(boolean bShow) {
        // The current visibility gates each branch, so asking to show a visible bar or hide a
        // hidden one does nothing.
        int visibility = navigateBar.getVisibility();
        if (bShow) {
            if (visibility != View.VISIBLE) {
                if (up_in == null) {
                    // Y runs from 1 times the bar's own height, fully below its resting place, to
                    // 0, and X is unchanged, so the bar slides up into view.
                    up_in = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                            0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF,
                            0);
                    // 500 ms with a linear interpolator gives a constant slide speed, the same as
                    // the hide animation.
                    up_in.setDuration(500);
                    up_in.setInterpolator(new LinearInterpolator());
                    up_in.setAnimationListener(new Animation.AnimationListener() {

                        public void onAnimationStart(Animation animation) {
                        }

                        public void onAnimationEnd(Animation animation) {
                            navigateBar.setVisibility(View.VISIBLE);
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                }
                // Set when the slide starts rather than when it ends, so navigate_onClick already
                // takes taps while the bar is still moving in.
                isNavigateBarVisible = true;
                // A GONE view does not run its animation, so the bar is made visible to slide in.
                navigateBar.setVisibility(View.VISIBLE);
                navigateBar.startAnimation(up_in);
            }
        } else {
            if (visibility == View.VISIBLE) {
                if (down_out == null) {
                    // Y runs from 0 to 1 times the bar's height, so the bar slides down until it
                    // is fully off its resting place.
                    down_out = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                            0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                            1);
                    down_out.setDuration(500);
                    down_out.setInterpolator(new LinearInterpolator());
                    down_out.setAnimationListener(new Animation.AnimationListener() {

                        public void onAnimationStart(Animation animation) {
                        }

                        public void onAnimationEnd(Animation animation) {
                            // GONE is set only after the slide ends so the movement stays visible;
                            // GONE then frees the bar's layout space.
                            navigateBar.setVisibility(View.GONE);
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                }
                // Cleared as the slide-out starts, so taps that land on the bar while it leaves
                // are ignored by navigate_onClick.
                isNavigateBarVisible = false;
                navigateBar.startAnimation(down_out);
            }
        }
    }

    /**
     * Starts true, so navigation taps work until the bar is first hidden.
     */
    boolean isNavigateBarVisible = true;

    /**
     * 处理底部导航栏的点击事件
     * 
     * @param view 被点击的导航按钮
     */
    public void navigate_onClick(final View view) {
        // Taps are dropped while the bar is hidden or leaving, so the highlight and content stay
        // unchanged.
        if (!isNavigateBarVisible) {
            return;
        }
        for (ImageView imageView : imageViewList) {
            // Clearing every button first and then setting the tapped one keeps exactly one button
            // highlighted.
            imageView.setBackgroundDrawable(null);
        }
        view.setBackgroundResource(R.drawable.t_back);
        // Every navigation button needs a String tag, because a missing one makes the equals calls
        // below throw NullPointerException.
        String tag = (String) view.getTag();

        // Any tag not matched below leaves this default, so the favourites view is shown and the
        // title is left unchanged.
        ViewHelper.ViewFlag viewFlag = ViewHelper.ViewFlag.FavouriteView;
        if (tag.equals("bookmark")) {
            viewFlag = ViewHelper.ViewFlag.FavouriteView;
            setTitle(R.string.str_main_bookmark);
        } else if (tag.equals("history")) {
            viewFlag = ViewHelper.ViewFlag.SearchHistory;
            setTitle(R.string.str_main_history);
        } else if (tag.equals("enter")) {
            viewFlag = ViewHelper.ViewFlag.EnterCodeView;
            setTitle(R.string.str_main_search);
        } else if (tag.equals("scan")) {
            viewFlag = ViewHelper.ViewFlag.ScanCodeView;
            setTitle(R.string.str_main_scan);
        } else if (tag.equals("more")) {
            viewFlag = ViewHelper.ViewFlag.MoreView;
            setTitle(R.string.str_main_more);
        }
        // A final copy is needed so the anonymous Runnable can read the chosen flag.
        final ViewHelper.ViewFlag flag = viewFlag;
        // Same swap sequence as in onCreate; removing the old view before pausing it keeps the
        // container empty while the new view is fetched.
        mHandler.post(new Runnable() {
            public void run() {
                // 添加新的视图前先清理ViewGroup
                mViewContent.removeAllViews();
                if (mCurrentView != null) {
                    mCurrentView.onPause();
                }
                mCurrentView = mViewHelper.getDigMobiView(flag);
                mCurrentView.onResume();
                mViewContent.addView(mCurrentView.getView(),
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                                ViewGroup.LayoutParams.FILL_PARENT));
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        // 开始GPS定位
        LocationHelper.getInstance(this).startListen();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Null on first launch because the swap posted in onCreate has not run yet; that swap
        // resumes the view itself.
        if (mCurrentView != null) {
            mCurrentView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCurrentView != null) {
            mCurrentView.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // 关闭GPS定位
        LocationHelper.getInstance(this).stopListen();
    }

    @Override
    public void onBackPressed() {
        // The superclass call finishes the activity; after that every view ViewHelper holds is
        // closed, skipping empty slots.
        super.onBackPressed();
        DigMobiView[] views = ViewHelper.getInstance(this).getAllViews();
        for (int i = 0; i < views.length; i++) {
            if (views[i] != null) {
                views[i].close();
            }
        }
    }

    /**
     * 用于处理主界面(除底部导航栏外)的事件处理
     */
    public void onClick(View view) {
        // Handles only the search and voice-search buttons; clicks from any other view routed here
        // are ignored.
        switch (view.getId()) {
        // 主界面的手动查询按钮
        case R.id.search:
            searchProduct();
            break;
        case R.id.voice_search:
            startVoiceSearch();
            break;
        }
    }

    private void startVoiceSearch() {
        // Free-form model with a prompt string; results come back through onActivityResult with
        // VOICE_RECOGNITION_REQUEST_CODE.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                getString(R.string.str_voice_input_promote));
        try {
            // When no app can handle the recognizer intent, startActivityForResult throws; the
            // catch shows a toast asking the user to install a voice engine.
            startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
            // Old matches are dropped only once the recognizer has been launched.
            mVoiceMatch = null;
        } catch (Exception e) {
            Toast.makeText(this, R.string.str_install_voice_search_engine,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Latest list of recognized phrases. The voice dialog's adapter and click handler both read
     * it, and the dialog's cancel button sets it back to null.
     */
    private ArrayList<String> mVoiceMatch;

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results with any other request code, or a cancelled recognition, are ignored.
        if (requestCode == VOICE_RECOGNITION_REQUEST_CODE
                && resultCode == RESULT_OK) {
            // EXTRA_RESULTS holds the candidate phrases, usually best match first, and each
            // becomes one row of the voice dialog.
            mVoiceMatch = data
                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // A list dismissed by back or an outside tap is still cached; it is built anew for
            // these results.
            removeDialog(DIALOG_VOICE_SEARCH);
            showDialog(DIALOG_VOICE_SEARCH);
        }
    }

    /**
     * 根据ID创建对应的对话框
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // The Activity calls this once per ID and caches the result, so each dialog's message and
        // contents are fixed until removeDialog discards it.
        Dialog dialog = null;
        switch (id) {
        case DIALOG_ENTER_CORRECT_KEYWORDS:
            dialog = createEnterCorrectKeywordsDialog();
            break;
        case DIALOG_CLIENT_ID:
            dialog = createShowClientIdDialog();
            break;
        case DIALOG_RESET_TWITTER_ACCESS_TOKEN:
            dialog = createResetTwitterAccessTokenDialog();
            break;
        case DIALOG_RESET_FB_ACCESS_TOKEN:
            dialog = createResetFacebookAccessTokenDialog();
            break;
        case DIALOG_EXIT_MELRINEX:
            dialog = createExitMelrinexDialog();
            break;
        case DIALOG_GPS_ENABLE:
            dialog = createGpsEnableDialog();
            break;
        case DIALOG_NETWORK_ENABLE:
            dialog = createNetworkEnableDialog();
            break;
        case DIALOG_VOICE_SEARCH:
            dialog = createVoiceSearchDialog();
            break;
        case DIALOG_RESET_TENCENT_ACCESS_TOKEN:
            // Every "_1" in the template is replaced by the network's display name, and the
            // finished text becomes the reset dialog's message.
            String str = resetStr.replace("_1", getResources().getString(
                    R.string.str_tencent));
            dialog = createResetDialog(SocialNetwork.Tencent, str);
            break;
        case DIALOG_RESET_SINA_ACCESS_TOKEN:
            str = resetStr.replace("_1", getResources().getString(
                    R.string.str_sina));
            dialog = createResetDialog(SocialNetwork.Sina, str);
            break;
        case DIALOG_RESET_KAIXIN_ACCESS_TOKEN:
            str = resetStr.replace("_1", getResources().getString(
                    R.string.str_kaixin));
            dialog = createResetDialog(SocialNetwork.Kaixin, str);
            break;
        case DIALOG_RESET_RENREN_ACCESS_TOKEN:
            str = resetStr.replace("_1", getResources().getString(
                    R.string.str_renren));
            dialog = createResetDialog(SocialNetwork.Renren, str);
            break;
        default:
            // The superclass returns null for IDs not listed here, so showDialog with such an ID
            // shows nothing.
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * The adapter reads mVoiceMatch at build time, which is why every path that shows or leaves
     * this dialog calls removeDialog: a cached copy would list stale phrases.
     */
    private Dialog createVoiceSearchDialog() {
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setIcon(R.drawable.icon);
        ab.setTitle(R.string.app_name);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, mVoiceMatch));
        ab.setView(list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View itemView, int position,
                    long id) {
                // Discards the cached dialog before the search starts. mVoiceMatch is still
                // intact, so the next line can read the tapped phrase.
                removeDialog(DIALOG_VOICE_SEARCH);
                String s = mVoiceMatch.get(position);
                Intent intent = new Intent(MainActivity.this,
                        SearchingActivity.class);
                intent.putExtra("keywords", s);
                /*
                 * 全数字且长度为13或14位时视为条形码
                 */
                if (TextUtils.isDigitsOnly(s)
                        && (s.length() == 13 || s.length() == 14)) {
                    // For example, a 13-digit phrase spoken as digits is sent as a scanned
                    // barcode, while a 12-digit one or any phrase with letters is sent as typed
                    // keywords.
                    intent.putExtra("type", SearchingActivity.TYPE_SCAN);
                } else {
                    intent.putExtra("type", SearchingActivity.TYPE_INPUT);
                }
                startActivity(intent);
            }
        });
        // The positive slot carries the cancel label; it discards the dialog and the matches, so
        // nothing is searched.
        ab.setPositiveButton(R.string.str_cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                removeDialog(DIALOG_VOICE_SEARCH);
                mVoiceMatch = null;
            }
        });
        return ab.create();
    }

    private Dialog createNetworkEnableDialog() {
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setIcon(R.drawable.icon);
        ab.setTitle(R.string.app_name);
        ab.setMessage(R.string.str_network_hint);
        // A null listener means the button only dismisses; nothing checks the network again
        // afterwards.
        ab.setPositiveButton(R.string.str_ok, null);
        return ab.create();
    }

    private Dialog createGpsEnableDialog() {
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setIcon(R.drawable.icon);
        ab.setTitle(R.string.app_name);
        ab.setMessage(R.string.str_gps_enable);
        ab.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Opens the system location settings screen; GPS is not checked again when the
                // user comes back.
                Intent intent = new Intent(
                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });
        ab.setNegativeButton(R.string.str_no, null);
        return ab.create();
    }

    private Dialog createExitMelrinexDialog() {
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setIcon(R.drawable.icon);
        ab.setTitle(R.string.app_name);
        ab.setMessage(R.string.str_exit_melrinex);
        ab.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Finishes only this activity, which ends the main screen.
                finish();
            }
        });
        ab.setNegativeButton(R.string.str_no, null);
        return ab.create();
    }

    private Dialog createResetFacebookAccessTokenDialog() {
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setIcon(R.drawable.icon);
        ab.setTitle(R.string.app_name);
        String msg = resetStr.replace("_1", getResources().getString(
                R.string.str_facebook));
        ab.setMessage(msg);
        ab.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // The stored token is cleared and the expiry set to 0 before the app state is
                // reset, so the new auth flow starts with no saved session.
                PrefStore
                        .saveFBAccessToken(getApplicationContext(), "");
                PrefStore
                        .saveFBExpire(getApplicationContext(), 0L);

                app.resetFacebook();
                LoginHelper lh = new LoginHelper();
                lh.facebookAuth(MainActivity.this);
            }
        });
        ab.setNegativeButton(R.string.str_cancel, null);
        return ab.create();
    }

    /**
     * Deletes everything under the cache directory but keeps the directory itself. Paths are kept
     * in a list used as a stack: the last entry is deleted and popped, or, for a directory that
     * will not delete because it still has children, its children are pushed on top. Example:
     * cache/a holding b.txt gives [a]; a fails, so the list becomes [a, b.txt]; b.txt is deleted
     * and popped; a is now empty, is deleted and popped.
     */
    private void clearApplicationCache() {
        File dir = getCacheDir();
        if (dir == null)
            return;
        if (dir.isDirectory()) {
            try {
                List<File> list = new ArrayList<File>();
                // listFiles returns null on an I/O error; the loop then throws, and the empty
                // catch ends the clearing quietly.
                File[] file = dir.listFiles();
                for (File f : file) {
                    list.add(f);
                }
                // 目录删除失败说明非空，先把其子项压栈删除
                while (list.size() > 0) {
                    File temp = list.get(list.size() - 1);
                    if (temp.isDirectory()) {
                        // delete succeeds only on an empty directory, so a failure here means it
                        // still has children to push.
                        boolean bool = temp.delete();
                        if (!bool) {
                            File[] files = temp.listFiles();
                            if (files.length != 0) {
                                for (File f : files) {
                                    list.add(f);
                                }
                            }
                        } else {
                            list.remove(list.size() - 1);
                        }
                    } else {
                        // The file is popped whether or not its delete succeeds, so one stuck file
                        // does not halt the loop.
                        temp.delete();
                        list.remove(list.size() - 1);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    private Dialog createResetTwitterAccessTokenDialog() {
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setIcon(R.drawable.icon);
        ab.setTitle(R.string.app_name);
        String msg = resetStr.replace("_1", getResources().getString(
                R.string.str_twitter));
        ab.setMessage(msg);
        ab.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Both the token and its secret are cleared and the login flag is set to false
                // before the reset, so the dialog shown next starts a fresh login.
                PrefStore
                        .saveTwitterAccessToken(getApplicationContext(), "");
                PrefStore
                        .saveTwitterTokenSecret(getApplicationContext(), "");

                app.isTwitterLogin = false;
                app.resetTwitter();
                new TwitterDialog(MainActivity.this).show();
            }
        });
        ab.setNegativeButton(R.string.str_cancel, null);
        return ab.create();
    }

    /**
     * Shared by the four networks handled through SocialNetwork; sn picks which stored login is
     * reset and started again, and msg is the prompt already built from resetStr.
     */
    private Dialog createResetDialog(final SocialNetwork sn, String msg) {
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setIcon(R.drawable.icon);
        ab.setTitle(R.string.app_name);
        ab.setMessage(msg);
        ab.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Stored login info is reset before login so the new login does not pick up the
                // old session.
                app.resetLoginInfo(sn);
                app.login(sn, MainActivity.this);
            }
        });
        ab.setNegativeButton(R.string.str_cancel, null);
        return ab.create();
    }

    private Dialog createShowClientIdDialog() {
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setIcon(R.drawable.id);
        ab.setTitle(R.string.str_client_application_id_);
        ab.setPositiveButton(R.string.str_ok, null);
        View view = getLayoutInflater().inflate(R.layout.setting_clientid,
                null);
        TextView clientId = (TextView) view.findViewById(R.id.client_id);
        // The newline and space on each side pad the client id inside its TextView.
        clientId.setText("\n " + PrefStore.getClientId(this) + "\n ");
        TextView moreInfo = (TextView) view.findViewById(R.id.client_id_1);
        // LinkMovementMethod makes links in this text respond to taps.
        moreInfo.setMovementMethod(LinkMovementMethod.getInstance());
        ab.setView(view);
        return ab.create();
    }

    private Dialog createEnterCorrectKeywordsDialog() {
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle(R.string.app_name);
        ab.setIcon(R.drawable.icon);
        ab.setMessage(R.string.str_enter_suitable_keywords);
        ab.setPositiveButton(R.string.str_ok, null);
        return ab.create();
    }

    private void searchProduct() {
        EditText edit = (EditText) findViewById(R.id.enter_code);
        // Trimming makes input of only whitespace count as empty, which brings up the keywords
        // hint dialog instead of a search.
        String str = edit.getText().toString().trim();
        if (TextUtils.isEmpty(str)) {
            showDialog(DIALOG_ENTER_CORRECT_KEYWORDS);
        } else {
            Intent intent = new Intent(this, SearchingActivity.class);
            intent.putExtra("keywords", str);
            /*
             * 全数字且长度为13或14位时视为条形码
             */
            if (TextUtils.isDigitsOnly(str)
                    && (str.length() == 13 || str.length() == 14)) {
                intent.putExtra("type", SearchingActivity.TYPE_SCAN);
            } else {
                intent.putExtra("type", SearchingActivity.TYPE_INPUT);
            }
            startActivity(intent);
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean b = true;
        // Only the first key-down of a back press is handled, so holding the key does not open the
        // exit dialog again and again.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            boolean handled = false;
            if (mCurrentView != null) {
                // The current view gets the back key first and returns true when it consumes it,
                // for example by stepping back inside its own screen.
                handled = mCurrentView.onBackPressed();
            }
            if (!handled) {
                // The exit dialog appears only when the current view left the key unhandled or no
                // view is shown yet.
                showDialog(DIALOG_EXIT_MELRINEX);
            }
        } else {
            b = super.onKeyDown(keyCode, event);
        }
        // Back returns true without calling the superclass, so this key-down is consumed here.
        // Every other key goes to the superclass.
        return b;
    }

}
