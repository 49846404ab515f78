/*
 * Shows one product's details and lets the user bookmark it, open its link, post a rated comment,
 * or share it by SMS or to one of six social networks. startProductDetailedInfoActivity puts the
 * product and its image into the Intent. onCreate reads them back, fills the views, checks the
 * favourites database and starts an ad banner. Clicks then route through onClick, share_onClick
 * and background_onclick. Opening sharing slides a bar in while the content view shifts aside;
 * Back or the overlay closes it. Each network shows a login prompt when signed out, otherwise an
 * edit dialog preloaded by buildFBLikeMessage, and each network post first calls
 * shareInfoToMelrinexServer.
 */
package cn.melrinex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import cn.melrinex.android.database.FavouriteTable;
import cn.melrinex.android.location.LocationHelper;
import cn.melrinex.android.util.ActionHelper;
import cn.melrinex.android.util.LogUtil;
import cn.melrinex.android.util.LoginHelper;
import cn.melrinex.android.util.PrefStore;
import cn.melrinex.android.util.ProductQueryHelper;
import cn.melrinex.android.view.TwitterDialog;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdRequest.ErrorCode;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.Date;
import java.util.Locale;
import java.util.Map;

import oauth.common.Listener;
import oauth.common.OAuthException;
import oauth.common.Operation;
import oauth.provider.KaixinFlag;
import oauth.provider.RenrenFlag;
import oauth.provider.SinaFlag;
import oauth.provider.SocialNetwork;
import oauth.provider.TencentFlag;

/**
 * Acts as click listener for the favourite, link, comments and share views, and as listener for
 * the banner created in onCreate.
 */
public class ProductDetailedInfoActivity extends Activity implements OnClickListener,AdListener{
	private View view;
	private View share_bar;
	/**
	 * True while the share bar is open. Only setShareBar changes it; onBackPressed,
	 * background_onclick and the share button read it to choose between opening and closing.
	 */
	private  boolean isShareBarShow=false;
	/**
	 * Bar slide animations, loaded from resources on first use in setShareBar and then reused.
	 * Each has a listener that sets the bar's final visibility when the slide ends.
	 */
	Animation right_in;
	Animation right_out;
	/**
	 * Overlay made visible when the share bar opens and hidden when it closes.
	 */
	private View background;
	/**
	 * Extra keys written by startProductDetailedInfoActivity and read back in onCreate.
	 */
	private static final String KEY_PRODUCT = "product";
	private static final String KEY_IMAGE = "image";
	/**
	 * Ids passed to showDialog, which onCreateDialog maps to a builder. The activity keeps each
	 * built dialog, so later calls with the same id show the same instance.
	 */
	protected static final int DIALOG_EDIT_SHARE_FACEBOOK_MESSAGE = 1;
	protected static final int DIALOG_EDIT_SHARE_TWITTER_MESSAGE = 2;
	private static final int DIALOG_TWITTER_MESSAGE_TOO_LONG = 3;
	private static final int DIALOG_LOGIN_FACEBOOK = 4;
	private static final int DIALOG_LOGIN_TWITTER = 5;
	/**
	 * Login prompts for the four networks checked through app.isLogin; all four are built by
	 * createLoginDialog.
	 */
	private static final int DIALOG_LOGIN_TENCENT = 6;
	private static final int DIALOG_LOGIN_SINA = 7;
	private static final int DIALOG_LOGIN_KAIXIN = 8;
	private static final int DIALOG_LOGIN_RENREN = 9;

	/**
	 * Text box of the Twitter edit dialog, set when createEditShareTwitterMessage builds it and
	 * read by its watcher and Share button. createEditShareFacebookMessage uses a local of the
	 * same name, not this field.
	 */
	private EditText mEditText;
	private ProductQueryHelper.ProductInfo mInfo;
	/**
	 * When not null, this text is loaded into the Twitter dialog instead of the default message;
	 * it is set back to null after a post is sent.
	 */
	private String mLastEditText;
	/**
	 * Whether the product is already in the favourites table. It is read in onCreate and becomes
	 * true after a bookmark; from then on the star click only shows a toast.
	 */
	private boolean mHasFavourite;
	private SQLiteDatabase mDb;
	/**
	 * Clickable views from the layout, told apart by identity in onClick.
	 */
	private View mLinkView;
	private View mShare;
	/**
	 * Image from the Intent, shown in the header and stored with the row when the product is
	 * bookmarked.
	 */
	private Bitmap mBitmap;
	private ImageView mFavourite;
	private TextView mLeftWordsTextView;
	private View mComments;
	private AdView mAdView;
	private MainApp app;
	/**
	 * Resource templates whose _1 token is replaced by a network's display name to build dialog
	 * titles and not-logged-in messages.
	 */
	private String shareTo;
	private String notLogin;
	/**
	 * Both extras are Parcelable: the Bitmap travels inside the Intent itself rather than being
	 * loaded again by the new screen.
	 */
	public static void startProductDetailedInfoActivity(Context context, ProductQueryHelper.ProductInfo info, Bitmap image) {
		Intent intent = new Intent();
		intent.setClass(context, ProductDetailedInfoActivity.class);
		intent.putExtra(KEY_IMAGE, image);
		intent.putExtra(KEY_PRODUCT, info);
		context.startActivity(intent);
	}
	@Override
	public void onBackPressed() {
		// Back first closes an open share bar and only leaves the screen when the bar is already
		// closed.
		if (!isShareBarShow) {
			super.onBackPressed();
		} else {
			setShareBar(!isShareBarShow);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (MainApp) getApplication();
		setContentView(R.layout.product_detailed_info);
		findViewById(R.id.bb_back).setBackgroundResource(R.drawable.bb1);
		view = findViewById(R.id.product_detail_view);

		share_bar = findViewById(R.id.product_share_bar);
		// The bar starts hidden; setShareBar makes it visible only when the slide-in finishes.
		share_bar.setVisibility(View.INVISIBLE);
		
		LinearLayout world_community = (LinearLayout) findViewById(R.id.world_community);
		LinearLayout china_community = (LinearLayout) findViewById(R.id.china_community);
		// Only one community row stays. A device language of zh keeps the china row and hides the
		// world row; any other language, such as en, does the reverse.
		if(!Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
			//remove china community item
			china_community.setVisibility(View.GONE);
		} else {
			//remove world community item
			world_community.setVisibility(View.GONE);
		}

		TextView mainTitle = (TextView)findViewById(R.id.main_title_text);
		mainTitle.setText(R.string.str_product_info);
		
		background = findViewById(R.id.product_detail_view_background);
		background.setVisibility(View.INVISIBLE);
		Intent intent = getIntent();
		// The product and image come only from the extras set by startProductDetailedInfoActivity;
		// the favourites check and every view filled below dereference mInfo.
		mInfo = intent.getParcelableExtra(KEY_PRODUCT);
		mBitmap = intent.getParcelableExtra(KEY_IMAGE);
		mFavourite = (ImageView) findViewById(R.id.favourite);
		mDb = app.getDataBase();
		mHasFavourite = FavouriteTable.hasProduct(mDb, mInfo);
		mFavourite.setOnClickListener(this);
		// The star icon shows the stored state: p_bookmark when saved, p_unbookmark_d otherwise.
		if (mHasFavourite) {
			mFavourite.setImageResource(R.drawable.p_bookmark);
		} else {
			mFavourite.setImageResource(R.drawable.p_unbookmark_d);
		}

		mLinkView = findViewById(R.id.click_link);
		mLinkView.setOnClickListener(this);
		
		mComments = findViewById(R.id.comments);
		mComments.setOnClickListener(this);
		
		mShare = findViewById(R.id.share_to);
		mShare.setOnClickListener(this);
		
		ImageView image = (ImageView) findViewById(R.id.product_image);
		image.setImageBitmap(mBitmap);

		TextView title = (TextView) findViewById(R.id.product_title);
		title.setText(mInfo.title);

		TextView author = (TextView) findViewById(R.id.author);
		author.setText(mInfo.author);

		TextView condition = (TextView) findViewById(R.id.condition);
		condition.setText(mInfo.condition);

		TextView currency = (TextView) findViewById(R.id.currency);
		currency.setText(mInfo.inventoriesPrice + " " + mInfo.inventoriesCurrency);

		TextView dateSaved = (TextView) findViewById(R.id.date_saved);
		Time time = new Time();
		// mInfo.time is read as an RFC 3339 string. toMillis(false) lets the parsed DST field
		// adjust the result, and the Date prints in the device locale. A string parse3339 cannot
		// read makes it throw TimeFormatException, so onCreate does not finish.
		time.parse3339(mInfo.time);
		long millis = time.toMillis(false);
		Date date = new Date(millis);
		dateSaved.setText(date.toLocaleString());

		TextView description = (TextView) findViewById(R.id.description);
		// A null or empty description shows as blank text.
		if (TextUtils.isEmpty(mInfo.description)) {
			description.setText("");
		} else {
			description.setText(mInfo.description);
		}
		
		// Loaded here and used by every dialog builder below, which only run from clicks after
		// onCreate.
		shareTo = getResources().getString(R.string.str_share_to_social_network);
		notLogin = getResources().getString(R.string.str_not_login_social_network);

		// Banner ad added to the ads container at full size, with this activity as listener. The
		// product title is sent as a keyword here and on each reload in onFailedToReceiveAd.
		mAdView = new AdView(this,AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		ViewGroup ads = (ViewGroup)findViewById(R.id.ads);
		ads.addView(mAdView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		AdRequest request = new AdRequest();
		mAdView.setAdListener(this);
		request.addKeyword(mInfo.title);
		mAdView.loadAd(request);
	}
	/**
	 * Closes the share bar when the tapped view's tag is background and the bar is open; other
	 * tags do nothing. The view must carry a String tag.
	 */
	public void background_onclick(View view){
		String str = (String) view.getTag();
		if (str.equals("background")) {
			if (isShareBarShow) {
				setShareBar(!isShareBarShow);
			}
		} 
		
	}
	/**
	 * Opens (true) or closes (false) the share bar with two animations at once. The bar plays
	 * right_in or right_out, whose end listener sets it VISIBLE or INVISIBLE. The content view
	 * slides linearly by the bar's width over 500 ms. For a 200 px bar, opening moves the content
	 * from offset 0 to -200 and closing moves it from -200 back to 0; setFillAfter holds the end
	 * position.
	 */
	public void setShareBar(boolean flag){
		isShareBarShow = flag;
		 TranslateAnimation animation;
		// Measured at call time. The bar is INVISIBLE rather than GONE, so it keeps its laid-out
		// width.
		int width = share_bar.getWidth();
	    if(flag){
	    	animation = new TranslateAnimation(
			TranslateAnimation.RELATIVE_TO_SELF, 0.0f,   
			TranslateAnimation.ABSOLUTE, 0-width,  
			Animation.RELATIVE_TO_SELF, 0.0f,  
			Animation.RELATIVE_TO_SELF, 0.0f);
	    	// Loaded once and reused; the listener shows the bar only after the slide-in ends.
	    	if(right_in ==null){
		    	right_in = AnimationUtils.loadAnimation(this, R.anim.right_in);
		      	right_in.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						share_bar.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
		     	});
	    	}
	    	share_bar.startAnimation(right_in);
	    	// The overlay appears at once, not when the slide ends.
	    	background.setVisibility(View.VISIBLE);
	    }else{
	    	animation = new TranslateAnimation(
		      TranslateAnimation.ABSOLUTE, 0-width,   
		      TranslateAnimation.RELATIVE_TO_SELF, 0.0f,  
		      Animation.RELATIVE_TO_SELF, 0.0f,  
		      Animation.RELATIVE_TO_SELF, 0.0f);	    
	    	// Mirror of the opening branch: the bar is hidden only after the slide-out ends, while
	    	// the overlay goes at once.
	    	if(right_out ==null){ 
		      	right_out = AnimationUtils.loadAnimation(this, R.anim.right_out);
		      	right_out.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						share_bar.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
			    	
			    });
	    	}
		    share_bar.startAnimation(right_out);
		    background.setVisibility(View.INVISIBLE);
	    }
	    animation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// When the content slide ends, the content view gets FrameLayout params with its
				// current width and a FILL_PARENT height.
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(view.getWidth(), view.getHeight());
				lp.height = FrameLayout.LayoutParams.FILL_PARENT;
				view.setLayoutParams(lp);
	   	     	
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
	     	
	    });
	    animation.setInterpolator(new LinearInterpolator());
	    animation.setDuration(500);
	    animation.setFillAfter(true);
	    
	    view.startAnimation(animation);
	   
		
	}
	/**
	 * Routes a share-bar button by its String tag. Facebook and Twitter go through managed
	 * dialogs. The other four networks get a managed login prompt when signed out, or a newly
	 * built edit dialog on each tap. sms opens the messaging app, and an unknown tag does nothing.
	 */
	public void share_onClick(View view){
		String string = (String)view.getTag();
		
		if (string.equals("facebook")) {
			if (!app.isFacebookLogin()) {
				showDialog(DIALOG_LOGIN_FACEBOOK);
			} else {
				showDialog(DIALOG_EDIT_SHARE_FACEBOOK_MESSAGE);
			}
		}else if (string.equals("twitter")) {
			if (!app.isTwitterLogin) {
				showDialog(DIALOG_LOGIN_TWITTER);
			} else {
				showDialog(DIALOG_EDIT_SHARE_TWITTER_MESSAGE);
			}
		}else if (string.equals("tencent")) {
			if (!app.isLogin(SocialNetwork.Tencent)) {
				showDialog(DIALOG_LOGIN_TENCENT);
			} else {
				createEditShareMessageDialog(SocialNetwork.Tencent).show();
			}
		}else if (string.equals("sina")) {
			if (!app.isLogin(SocialNetwork.Sina)) {
				showDialog(DIALOG_LOGIN_SINA);
			} else {
				createEditShareMessageDialog(SocialNetwork.Sina).show();
			}
		}else if (string.equals("kaixin")) {
			if (!app.isLogin(SocialNetwork.Kaixin)) {
				showDialog(DIALOG_LOGIN_KAIXIN);
			} else {
				createEditShareMessageDialog(SocialNetwork.Kaixin).show();
			}
		}else if (string.equals("renren")) {
			if (!app.isLogin(SocialNetwork.Renren)) {
				showDialog(DIALOG_LOGIN_RENREN);
			} else {
				createEditShareMessageDialog(SocialNetwork.Renren).show();
			}
		} else if (string.equals("sms")) {
			sendSearchMessage();
		}
	}
	/**
	 * Builds the dialog for an id the first time showDialog asks for it; any other id falls
	 * through to the platform default.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		return (id == DIALOG_EDIT_SHARE_FACEBOOK_MESSAGE) ? createEditShareFacebookMessage() :
			(id == DIALOG_EDIT_SHARE_TWITTER_MESSAGE) ? createEditShareTwitterMessage() :
			(id == DIALOG_TWITTER_MESSAGE_TOO_LONG) ? createTwitterMessageTooLong() :
			(id == DIALOG_LOGIN_FACEBOOK) ? createLoginFacebook() :
			(id == DIALOG_LOGIN_TWITTER) ? createLoginTwitter() : 
			(id == DIALOG_LOGIN_TENCENT) ? createLoginDialog(SocialNetwork.Tencent) :
			(id == DIALOG_LOGIN_SINA) ? createLoginDialog(SocialNetwork.Sina) :
			(id == DIALOG_LOGIN_KAIXIN) ? createLoginDialog(SocialNetwork.Kaixin) :
			(id == DIALOG_LOGIN_RENREN) ? createLoginDialog(SocialNetwork.Renren) :
			super.onCreateDialog(id);
	}
	/**
	 * Not-logged-in prompt for Twitter. OK opens a TwitterDialog; the edit dialog is not opened
	 * from here.
	 */
	private Dialog createLoginTwitter() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String twitter = getResources().getString(R.string.str_twitter);
		builder.setTitle(shareTo.replace("_1", twitter));
		builder.setMessage(notLogin.replace("_1", twitter));
		builder.setIcon(R.drawable.icon);
		builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new TwitterDialog(ProductDetailedInfoActivity.this).show();
			}
		});
		builder.setNegativeButton(R.string.str_cancel, null);
		return builder.create();
	}
	
	/**
	 * Same prompt for Facebook; OK hands off to LoginHelper.facebookAuth with this activity.
	 */
	private Dialog createLoginFacebook() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String facebook = getResources().getString(R.string.str_facebook);
		builder.setTitle(shareTo.replace("_1", facebook));
		builder.setMessage(notLogin.replace("_1", facebook));
		builder.setIcon(R.drawable.icon);
		builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new LoginHelper().facebookAuth(ProductDetailedInfoActivity.this);
			}
		});
		builder.setNegativeButton(R.string.str_cancel, null);
		return builder.create();
	}
	
	/**
	 * Login prompt for Tencent, Sina, Renren or Kaixin. The switch picks the display name that
	 * fills both templates, with str_unknown for any other value; OK calls app.login with this
	 * activity.
	 */
	private Dialog createLoginDialog(final SocialNetwork sn) {
		int resId;
		switch (sn) {
		case Tencent:
			resId = R.string.str_tencent;
			break;
		case Sina:
			resId = R.string.str_sina;
			break;
		case Renren:
			resId = R.string.str_renren;
			break;
		case Kaixin:
			resId = R.string.str_kaixin;
			break;
		default:
			resId = R.string.str_unknown;
		}
		String socialNetwork = getResources().getString(resId);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(shareTo.replace("_1", socialNetwork));
		builder.setIcon(R.drawable.icon);
		builder.setMessage(notLogin.replace("_1", socialNetwork));
		final Activity activity = this;
		builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				app.login(sn, activity);
			}
		});
		builder.setNegativeButton(R.string.str_cancel, null);
		return builder.create();
	}
	
	/**
	 * Shown when a Twitter message is over 110 characters. OK calls showDialog for the edit
	 * dialog, which is the cached instance and so still holds the text the user typed.
	 */
	private Dialog createTwitterMessageTooLong()  {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String twitter = getResources().getString(R.string.str_twitter);
		builder.setTitle(shareTo.replace("_1", twitter));
		builder.setIcon(R.drawable.icon);
		builder.setMessage(R.string.str_twitter_message_too_long);
		builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showDialog(DIALOG_EDIT_SHARE_TWITTER_MESSAGE);
			}
		});
		return builder.create();
	}
	
	/**
	 * Twitter edit dialog, built once per activity through onCreateDialog. The counter allows 110
	 * characters: with 95 typed it shows the characters-left text with _1 replaced by 15, and past
	 * 110 it shows the exceed hint. Share checks the same limit before posting.
	 */
	private Dialog createEditShareTwitterMessage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(shareTo.replace("_1", getResources().getString(R.string.str_twitter)));
		builder.setIcon(R.drawable.icon);
		View view = getLayoutInflater().inflate(R.layout.twitter_share_message, null);
		builder.setView(view);
		mEditText = (EditText) view.findViewById(R.id.twitter_edit_share);
		mLeftWordsTextView = (TextView) view.findViewById(R.id.twitter_left_words);
		mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String words = mEditText.getText().toString();
				if (words.length() > 110) {
					mLeftWordsTextView.setText(R.string.str_twitter_exceed_hint);
				} else {
					int size = 110-words.length();
					String leftStr = getResources().getString(R.string.str_characters_left);
					mLeftWordsTextView.setText(leftStr.replace("_1", String.valueOf(size)));
				}
			}
		});
		// The text is set after the watcher is added, so the counter is filled in at once.
		if (mLastEditText == null) {
			mEditText.setText(buildFBLikeMessage(mInfo.title));
		} else {
			mEditText.setText(mLastEditText);
		}
		builder.setPositiveButton(R.string.str_share, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String message = mEditText.getText().toString();
				// Over 110 characters opens the too-long dialog instead, and nothing is sent.
				if (message.length() > 110) {
					showDialog(DIALOG_TWITTER_MESSAGE_TOO_LONG);
				} else {
					// The product is reported before the status is posted with its link; the draft
					// is then cleared.
					shareInfoToMelrinexServer();
					app.postStatusToTwitter(message, mInfo.link);
					mLastEditText = null;
				}
			}
		});
		builder.setNegativeButton(R.string.str_cancel, null);
		return builder.create();
	}
    
    /**
     * Builds a new custom dialog on each call for Tencent, Sina, Renren or Kaixin, preloaded with
     * the default message. OK shows the wait bar and calls app.share with a Listener that judges
     * success from the result map per network. Success closes the dialog with a toast; failure
     * leaves it open with a failed label.
     */
    public Dialog createEditShareMessageDialog(final SocialNetwork sn) {
		final Activity activity = this;
    	final int limit;
    	int resId;
    	// Each case sets the display name for the title and a length limit; a negative limit means
    	// no filter or counter is attached below.
    	switch (sn) {
		case Tencent:
			resId = R.string.str_tencent;
			limit = -1;
			break;
		case Sina:
			resId = R.string.str_sina;
			limit = -1;
			break;
		case Renren:
			resId = R.string.str_renren;
			limit = -1;
			break;
		case Kaixin:
			resId = R.string.str_kaixin;
			limit = -1;
			break;
		default:
			resId = R.string.str_unknown;
			limit = -1;
    	}
 		final Dialog dialog = new Dialog(this);
		View view = getLayoutInflater().inflate(R.layout.share_message, null);
		ImageView titleIcon = (ImageView) view.findViewById(R.id.custom_dialog_title_icon);
		titleIcon.setImageResource(R.drawable.p_share);
		TextView titleText = (TextView) view.findViewById(R.id.custom_dialog_title_text);
		titleText.setText(shareTo.replace("_1", getResources().getString(resId)));
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
    	// The window is slightly translucent (alpha 0.9) and dims what is behind it by half.
    	WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.alpha=0.9f;
    	lp.dimAmount = 0.5f;
    	dialog.getWindow().setAttributes(lp);
    	dialog.getWindow().setGravity(Gravity.CENTER);
		
		final EditText share_content;  
        final TextView share_left;  
		Button buttonOK;
		Button buttonCancel;
		final View waitBar; 
		share_content = (EditText) view.findViewById(R.id.share_message_content);  

		share_left = (TextView) view.findViewById(R.id.share_message_left_words);
		buttonOK = (Button) view.findViewById(R.id.share_message_ok);
		buttonCancel = (Button) view.findViewById(R.id.share_message_cancel);
		waitBar = view.findViewById(R.id.share_message_wait_bar);
		// swallow clicks while sharing is in progress
		waitBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		// Hidden until a share is in flight; the OK handler shows it and the listener or the catch
		// hides it.
		waitBar.setVisibility(View.GONE);
		share_content.setLines(5);
		share_content.setGravity(Gravity.TOP);

		if (limit >= 0) {
			share_content.setFilters(new InputFilter[] {new InputFilter.LengthFilter(limit)});
			share_content.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					String words = share_content.getText().toString();
					if (words.length() > limit) {
						share_left.setText(R.string.str_share_exceed_hint);
					} else {
						int size = limit-words.length();
						String leftStr = getResources().getString(R.string.str_characters_left);
						share_left.setText(leftStr.replace("_1", String.valueOf(size)));
					}
				}
			});
		}
		// No draft is kept here, unlike the Twitter dialog: every new dialog starts from
		// buildFBLikeMessage.
		share_content.setText(buildFBLikeMessage(mInfo.title));
		buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The label switches to the sharing text first. The product report goes out even
				// if app.share then throws.
				share_left.setText(R.string.str_sharing);
				String message = share_content.getText().toString();
				shareInfoToMelrinexServer();
				try {
					waitBar.setVisibility(View.VISIBLE);
					app.share(sn, message, mInfo.link, new Listener() {
						@Override
						public void onFinished(Operation<?> operation, Map<String, String> result) {
							waitBar.setVisibility(View.GONE);
							// A null result map counts as failure for every network.
							if (result == null) {
								share_left.setText(R.string.str_share_failed);
							} else {
								// Each network marks success differently. Tencent needs errcode
								// equal to "0", Sina and Renren need an id key, and Kaixin needs
								// rid. A Tencent map with errcode 1, for example, leaves the
								// dialog open with the failed label.
								if (operation.getFlag() == TencentFlag.Share) {
									if  (result.containsKey("errcode") && result.get("errcode").equals("0")) {
										share_left.setText(R.string.str_share_success);
										dialog.dismiss();
										Toast.makeText(activity, getResources().getString(R.string.str_share_success), Toast.LENGTH_SHORT).show();
									} else {
										share_left.setText(R.string.str_share_failed);
									}
								} else if (operation.getFlag() == SinaFlag.Share) {
									if  (result.containsKey("id")) {
										share_left.setText(R.string.str_share_success);
										dialog.dismiss();
										Toast.makeText(activity, getResources().getString(R.string.str_share_success), Toast.LENGTH_SHORT).show();
									} else {
										share_left.setText(R.string.str_share_failed);
									}
								} else if (operation.getFlag() == KaixinFlag.Share) {
									if  (result.containsKey("rid")) {
										share_left.setText(R.string.str_share_success);
										dialog.dismiss();
										Toast.makeText(activity, getResources().getString(R.string.str_share_success), Toast.LENGTH_SHORT).show();
									} else {
										share_left.setText(R.string.str_share_failed);
									}
								} else if (operation.getFlag() == RenrenFlag.Share) {
									if  (result.containsKey("id")) {
										share_left.setText(R.string.str_share_success);
										dialog.dismiss();
										Toast.makeText(activity, getResources().getString(R.string.str_share_success), Toast.LENGTH_SHORT).show();
									} else {
										share_left.setText(R.string.str_share_failed);
									}
								}
							}
						}
					});
				} catch (OAuthException e) {
					// Only an OAuthException thrown while starting the share lands here; the wait
					// bar set visible above is hidden again so the dialog can be retried or cancelled.
					waitBar.setVisibility(View.GONE);
					share_left.setText(R.string.str_share_failed);
				}
			}
		});
				 
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});			
		
		return dialog;		
      
	}
	
	/**
	 * Last value from the comments rating bar, starting at 3. As a field, it outlives each
	 * comments dialog and is read by the background task when a comment is sent.
	 */
	float rating = 3;
	/**
	 * Builds a new comments dialog on each tap of the comments view. OK needs a non-empty title
	 * and content, then sends them with the rounded rating from a background task. Success closes
	 * the dialog; failure keeps it open. The wait bar covers the dialog until the task returns.
	 */
	public Dialog createEditCommentsDialog() {
		
 		final Dialog dialog = new Dialog(this);
		View view = getLayoutInflater().inflate(R.layout.comments, null);
		ImageView titleIcon = (ImageView) view.findViewById(R.id.custom_dialog_title_icon);
		titleIcon.setImageResource(R.drawable.p_comments);
		TextView titleText = (TextView) view.findViewById(R.id.custom_dialog_title_text);
		titleText.setText(R.string.str_comments);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
    	WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.alpha=0.9f;
    	lp.dimAmount = 0.5f;
    	dialog.getWindow().setAttributes(lp);
    	dialog.getWindow().setGravity(Gravity.CENTER);
		
		final EditText title, contents;  
		Button buttonOK;
		Button buttonCancel;
		
		title = (EditText)view.findViewById(R.id.comments_title);
		contents = (EditText) view.findViewById(R.id.comments_content);
		buttonOK = (Button) view.findViewById(R.id.comments_ok);
		buttonCancel = (Button) view.findViewById(R.id.comments_cancel);
		RatingBar ratingBar = (RatingBar) view.findViewById(R.id.comments_ratingbar);
		ratingBar.setOnRatingBarChangeListener(new OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float arg1, boolean fromTouch) {
				rating = ratingBar.getRating();
			}
		});
		final View waitBar;
		waitBar = view.findViewById(R.id.comments_wait_bar);
		// swallow clicks while the comment is being sent
		waitBar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		waitBar.setVisibility(View.GONE);
		buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty title or content only shows a toast; no request is made.
				if (TextUtils.isEmpty(title.getText().toString()) || TextUtils.isEmpty(contents.getText().toString())) {

					Toast.makeText(ProductDetailedInfoActivity.this, "Should input title&coments first!", Toast.LENGTH_SHORT).show();
				} else {
					waitBar.setVisibility(View.VISIBLE);
					new AsyncTask<String, String, Boolean>() {
						@Override
						protected Boolean doInBackground(String... params) {
							ActionHelper helper = new ActionHelper();
							ActionHelper.Detail detail = helper.new Detail();
							detail.commentsType = "text";
							// Math.round turns the float rating into a whole number: 3.5 becomes 4
							// and 2.4 becomes 2.
							detail.rating = Math.round(rating);
							detail.title = title.getText().toString();
							detail.comments = contents.getText().toString();
							// The request runs in doInBackground; onPostExecute reports the
							// Boolean result on the UI thread and hides the wait bar in both
							// cases.
							return ActionHelper.comments(ProductDetailedInfoActivity.this, detail, mInfo);
						}

						@Override
						protected void onPostExecute(Boolean result) {
							super.onPostExecute(result);
							if (result) {
								Toast.makeText(ProductDetailedInfoActivity.this, "Add comments success!", Toast.LENGTH_SHORT).show();
								dialog.dismiss();
							} else {
								Toast.makeText(ProductDetailedInfoActivity.this, "Add comments failed!", Toast.LENGTH_SHORT).show();
							}
							waitBar.setVisibility(View.GONE);
						}
					}.execute();
				}
			}
		});
		return dialog;		
      
	}
	
    /**
     * Facebook edit dialog, built once through onCreateDialog. Its EditText is a local that
     * shadows the mEditText field. Share reports the product, then posts the message and link with
     * app.postStatusToFb.
     */
    private Dialog createEditShareFacebookMessage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(shareTo.replace("_1", getResources().getString(R.string.str_facebook)));
		builder.setIcon(R.drawable.icon);
		final EditText mEditText = new EditText(this);
		builder.setView(mEditText);
		mEditText.setText(buildFBLikeMessage(mInfo.title));
		builder.setPositiveButton(R.string.str_share, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				shareInfoToMelrinexServer();
				String message = mEditText.getText().toString();
				app.postStatusToFb(message, mInfo.link);
			}
		});
		builder.setNegativeButton(R.string.str_cancel, null);
		return builder.create();
	}
	/**
	 * Passes the product's title, condition, currency, price, link, image and author to
	 * DigmobiService.startShare; called before each network post.
	 */
	private void shareInfoToMelrinexServer() {
		DigmobiService.startShare(this, mInfo.title, mInfo.condition, mInfo.inventoriesCurrency,
				mInfo.inventoriesPrice, mInfo.link, mInfo.image, mInfo.author);
	}
	private String buildFBLikeMessage(String productTitle) {
		String prefix = PrefStore.getSearchPrefix(this);
		if (TextUtils.isEmpty(prefix)) {
			prefix = getString(R.string.str_message_search_prefix);
		}
		String surfix = PrefStore.getSearchSurfix(this);
		if (TextUtils.isEmpty(surfix)) {
			surfix = getString(R.string.str_message_search_surfix);
		}
		return prefix.replace("_1", productTitle) + surfix;
	}
	/**
	 * Opens the SMS composer with no recipient. The sms_body is the favour text, built from two
	 * resources around the title, then a space and the product link.
	 */
	private void sendSearchMessage() {
		String favour = getString(R.string.str_message_favour_prefix).replace("_1", mInfo.title) + getString(R.string.str_message_favour_surfix);
		Uri smsToUri = Uri.parse("smsto:");
		Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
		String body = favour + " " + mInfo.link;
		intent.putExtra("sms_body", body);
		startActivity(intent);
	}
	/**
	 * Handles the four views registered in onCreate, matched by identity.
	 */
	@Override
	public void onClick(View v) {
		if (v == mFavourite) {
			if (mHasFavourite) {
				Toast.makeText(this, R.string.str_have_already_bookmark, Toast.LENGTH_SHORT).show();
			} else {
				// Saves the row with the image, reports the bookmark through
				// DigmobiService.startBookmark, then flips the flag. This branch runs only when
				// the flag was false, so the toast and star update always follow.
				FavouriteTable.favourite(mDb, mInfo, mBitmap);
				DigmobiService.startBookmark(this, mInfo.title, mInfo.condition, mInfo.inventoriesCurrency,
						mInfo.inventoriesPrice, mInfo.link, mInfo.image, mInfo.author);
				mHasFavourite = !mHasFavourite;
				if (mHasFavourite) {
					Toast.makeText(this, R.string.str_save_bookmark, Toast.LENGTH_SHORT).show();
					mFavourite.setImageResource(R.drawable.p_bookmark);
				}
			}
		} else if (mLinkView == v) {
			// Opens the product link in whatever app handles VIEW for that URI, in its own task.
			// If no app can handle it, startActivity throws ActivityNotFoundException.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(mInfo.link));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} else if (mComments == v) {
			final Dialog dialog = createEditCommentsDialog();
			dialog.show(); 
		} else if (mShare == v) {
			// Toggles the bar: opens it when closed, closes it when open.
			setShareBar(!isShareBarShow);
		}
	}
	
	 /**
	  * Location listening runs only while the screen is visible: started here and stopped in
	  * onStop.
	  */
	 @Override
	protected void onStart() {
		super.onStart();
		LocationHelper.getInstance(this).startListen();
	}
	    
	    @Override
	protected void onStop() {
		super.onStop();
		LocationHelper.getInstance(this).stopListen();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The banner and its listener go with the activity.
		mAdView.destroy();
	}

	/**
	 * Stops any ad load still in progress when the ad's full-screen view closes.
	 */
	@Override
	public void onDismissScreen(Ad ad) {
		mAdView.stopLoading();
		LogUtil.d("::::::product detail activity::on onDismissScreen ad :"+(ad!=null?ad.toString():"null"));
	}
	/**
	 * On any failure, a new request with the same title keyword is loaded at once and the failure
	 * is logged.
	 */
	@Override
	public void onFailedToReceiveAd(Ad ad, ErrorCode error) {
		AdRequest request = new AdRequest();
		request.addKeyword(mInfo.title);
		mAdView.loadAd(request);
		LogUtil.d("::::::product detail activity::on onFailedToReceiveAd ad :"+(ad!=null?ad.toString():"null"));

	}
	/**
	 * The remaining ad callbacks only log, printing null when no Ad object is passed.
	 */
	@Override
	public void onLeaveApplication(Ad ad) {
		LogUtil.d("::::::product detail activity::on onLeaveApplication ad :"+(ad!=null?ad.toString():"null"));
	}
	@Override
	public void onPresentScreen(Ad ad) {
		LogUtil.d("::::::product detail activity::on onPresentScreen ad :"+(ad!=null?ad.toString():"null"));
	}
	@Override
	public void onReceiveAd(Ad ad) {
		LogUtil.d("::::::product detail activity::on receive ad :"+(ad!=null?ad.toString():"null"));
	}
}
