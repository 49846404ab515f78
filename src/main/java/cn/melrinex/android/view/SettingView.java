/*
 * Builds the settings page: a collapsible group of social network accounts and a collapsible
 * search-country row. init inflates setting_ui and, from the default locale's language, shows
 * either Tencent, Sina, Kaixin and Renren, or Facebook and Twitter, tagging each row with a string
 * key that onClick dispatches on. For each network, a signed-in account opens the activity's reset
 * dialog for that network, and otherwise a login starts: Facebook through authorize with
 * facebookListener, Twitter through TwitterDialog, and the rest through MainApp.login. The country
 * row opens a CountryDialog whose dismissal refreshes the row from PrefStore via
 * updateSearchCountry.
 */
package cn.melrinex.android.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.melrinex.android.Constants;
import cn.melrinex.android.MainApp;
import cn.melrinex.android.R;
import cn.melrinex.android.util.PrefStore;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.util.Locale;

import oauth.provider.SocialNetwork;

public class SettingView implements DigMobiView, AdapterView.OnItemClickListener , Constants,View.OnClickListener{
	private Activity context;
	private MainApp app;
	/**
	 * Assigned just before authorize runs; facebookListener.onComplete writes the token into this
	 * same object, so it must stay assigned while the login is in progress.
	 */
	private Facebook facebook;
	/**
	 * Created on the first click of the country row and reused for every later click.
	 */
	private Dialog dialog;
	private View searchCountry;
	/**
	 * Caches the country row's child views on the first updateSearchCountry call. It is separate
	 * from the holder class inside ProviderAdapter.
	 */
	private ViewHolder viewHolder;
	private View view;
	
	private View socialNetworkView;
	private LayoutInflater inflater;
	
	@Override
	public View getView() {
		return view;
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void close() {
		
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}
	
	/**
	 * The Activity is kept for getApplication, showDialog and runOnUiThread. Because init runs
	 * here, getView returns the complete page as soon as the object is constructed.
	 */
	public SettingView(Activity activity) {
		context = activity;
		app = (MainApp) context.getApplication();
		init(activity);
	}
	
	/**
	 * Fills a list_item_1 row with an icon and a title, hides its trailing image and attaches the
	 * listener. The background is chosen by comparing the icon: Facebook and Tencent rows get the
	 * top shape, Twitter and Renren rows the bottom shape, and any other icon, such as Sina or
	 * Kaixin, the plain selector.
	 */
	public void setContent(View v,int icon,int title,int detail,View.OnClickListener listener){
		
		ImageView iconImage = (ImageView) v.findViewById(R.id.list_item_1_icon);
		iconImage.setImageResource(icon);
		
		TextView titleText = (TextView) v.findViewById(R.id.list_item_1_caption);
		titleText.setText(title);
		
		ImageView img = (ImageView)v.findViewById(R.id.list_item_1_img);
		img.setVisibility(View.GONE);
		if(icon == R.drawable.facebook){
			v.setBackgroundResource(R.drawable.shape_top_selected_d);
		}else if(icon == R.drawable.twitter){
			v.setBackgroundResource(R.drawable.sharp_bottom_selected_d);
		}else if(icon == R.drawable.tencent){
			v.setBackgroundResource(R.drawable.shape_top_selected_d);
		}else if(icon == R.drawable.renren){
			v.setBackgroundResource(R.drawable.sharp_bottom_selected_d);
		}else{
			v.setBackgroundResource(R.drawable.selected_d);
		}
		v.setOnClickListener(listener);
	}

	@Override
	public void onClick(View v) {
		
		// The tag is the string key init set on each row. A view whose tag is null, or whose key
		// matches no branch, is ignored.
		String opt = (String)v.getTag();
			if(opt!=null){
				if(opt.equals("facebook")){
					//facebook
					if (app.isFacebookLogin()) {
						context.showDialog(DIALOG_RESET_FB_ACCESS_TOKEN);
					} else {
						facebook = app.getFacebook();
						facebook.authorize(context, PERMISSIONS, facebookListener);
					}	
				}else if(opt.equals("twitter")){
					//twitter
					if (app.isTwitterLogin)
						context.showDialog(DIALOG_RESET_TWITTER_ACCESS_TOKEN);
					else {
						new TwitterDialog(context).show();
					}
				}else if(opt.equals("tencent")){
					// The four Chinese networks follow one pattern through MainApp.isLogin and
					// login, keyed by SocialNetwork; Twitter instead reads the isTwitterLogin
					// field and logs in through TwitterDialog.
					if (app.isLogin(SocialNetwork.Tencent)) {
						context.showDialog(DIALOG_RESET_TENCENT_ACCESS_TOKEN);
					} else {
						app.login(SocialNetwork.Tencent, context);
					}
				}else if(opt.equals("sina")){
					if (app.isLogin(SocialNetwork.Sina)) {
						context.showDialog(DIALOG_RESET_SINA_ACCESS_TOKEN);
					} else {
						app.login(SocialNetwork.Sina, context);
					}
				}else if(opt.equals("kaixin")){
					if (app.isLogin(SocialNetwork.Kaixin)) {
						context.showDialog(DIALOG_RESET_KAIXIN_ACCESS_TOKEN);
					} else {
						app.login(SocialNetwork.Kaixin, context);
					}
				}else if(opt.equals("renren")){
					if (app.isLogin(SocialNetwork.Renren)) {
						context.showDialog(DIALOG_RESET_RENREN_ACCESS_TOKEN);
					} else {
						app.login(SocialNetwork.Renren, context);
					}
				}
			}
	}
	
	class ViewHolder {
		ImageView icon;
		TextView caption, detail;
	}
	
	/**
	 * 初始化设置界面：社交网络与搜索国家
	 */
	private void init(Activity context ) {
		inflater = context.getLayoutInflater();
		view = inflater.inflate(R.layout.setting_ui,null);
		
		socialNetworkView = view.findViewById(R.id.setting_social_network);
		final ImageView socialNetworkTitleImg = (ImageView) view.findViewById(R.id.social_network_title_img);
		//社交社区
		LinearLayout worldCom = (LinearLayout)view.findViewById(R.id.world_community);
		LinearLayout chinaCom = (LinearLayout)view.findViewById(R.id.china_community);

		
		// Any "zh" locale, whatever its region, shows the four Chinese networks and hides the
		// world group; every other language shows only Facebook and Twitter. The locale is read
		// once here, so a later language change shows only in a newly built SettingView.
		if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh")){
			worldCom.setVisibility(View.GONE);
			View tencent = view.findViewById(R.id.setting_tencent);
			tencent.setTag("tencent");
			setContent(tencent,R.drawable.tencent,R.string.str_tencent,0,this);
			View sina = view.findViewById(R.id.setting_sina);
			sina.setTag("sina");
			setContent(sina,R.drawable.sina,R.string.str_sina,0,this);
			View kaixin = view.findViewById(R.id.setting_kaixin);
			kaixin.setTag("kaixin");
			setContent(kaixin,R.drawable.kaixin,R.string.str_kaixin,0,this);
			View renren = view.findViewById(R.id.setting_renren);
			renren.setTag("renren");
			setContent(renren,R.drawable.renren,R.string.str_renren,0,this);
		}else{
			chinaCom.setVisibility(View.GONE);
			View facebook = view.findViewById(R.id.setting_facebook);
			facebook.setTag("facebook");
			setContent(facebook,R.drawable.facebook,R.string.str_facebook,0,this);
			View twitter = view.findViewById(R.id.setting_twitter);
			twitter.setTag("twitter");
			setContent(twitter,R.drawable.twitter,R.string.str_twitter,0,this);
		}
		//社交社区点击事件
		view.findViewById(R.id.social_network_title).setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View arg0) {
				// isShown is false when this section or any ancestor is hidden, so a click while
				// it is hidden expands it. The arrow image is swapped to match.
				if(socialNetworkView.isShown()){
					socialNetworkTitleImg.setImageResource(R.drawable.arrow_up);
					socialNetworkView.setVisibility(View.GONE);
				}else{
					socialNetworkTitleImg.setImageResource(R.drawable.arrow_down);
					socialNetworkView.setVisibility(View.VISIBLE);
				}
			}
		});

		
		searchCountry = view.findViewById(R.id.search_country);
		searchCountry.setBackgroundResource(R.drawable.shape_rect_selected_d);
		// Runs before the row is first shown, so the row starts out with the stored or default
		// country.
		this.updateSearchCountry();
		final ImageView searchCountryTitleImg = (ImageView) view.findViewById(R.id.search_country_title_img);
		//搜索国家
		view.findViewById(R.id.search_country_title).setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View arg0) {
				if(searchCountry.isShown()){
					searchCountryTitleImg.setImageResource(R.drawable.arrow_up);
					searchCountry.setVisibility(View.GONE);
				}else{
					searchCountryTitleImg.setImageResource(R.drawable.arrow_down);
					searchCountry.setVisibility(View.VISIBLE);
				}
			}
		});
		
		searchCountry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				initCountryDialog(searchCountry);
				dialog.show();
			}
		});
	}
	
	public void initCountryDialog(View v) {
		if (dialog == null) {
			dialog = new CountryDialog(context);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				// Refreshes the row after every dismissal, whether or not a new country was
				// picked, by reading the stored value again.
				@Override
				public void onDismiss(DialogInterface dialog) {
					//dialog消失后
					updateSearchCountry();
				}
			});
		}
	}
	
	/**
	 * Resolves the country code in order: the stored preference, then the default locale's country
	 * if CountryDialog.FLAG_MAP has an entry for it, then "US". The result is saved, so later
	 * calls read it directly. For example, with nothing stored and a locale country of "DE", "DE"
	 * is used only if FLAG_MAP has a "DE" key, and "US" otherwise.
	 */
	public void updateSearchCountry() {
		if (searchCountry != null) {
			if (viewHolder == null) {
				viewHolder = new ViewHolder();
				viewHolder.icon = (ImageView) searchCountry.findViewById(R.id.list_item_2_icon);
				viewHolder.caption = (TextView) searchCountry.findViewById(R.id.list_item_2_caption);
				viewHolder.detail = (TextView) searchCountry.findViewById(R.id.list_item_2_detail);
			}
			
			String cur = PrefStore.getCurrentCountry(context);
			if (TextUtils.isEmpty(cur)) {
				cur = "US";
				String country = Locale.getDefault().getCountry();
				if (CountryDialog.FLAG_MAP.get(country) != null) {
					cur = country;
				} 
				PrefStore.setCurrentCountry(context, cur);
			}
			
			Resources res = context.getResources();
			
			// Both FLAG_MAP and NAME_MAP are expected to hold an entry for cur; these get calls
			// are unboxed to int, so a missing key throws NullPointerException.
			viewHolder.icon.setImageResource(CountryDialog.FLAG_MAP.get(cur));
			viewHolder.detail.setVisibility(View.VISIBLE);
			viewHolder.detail.setText(res.getString(R.string.str_current_country) + " " + context.getString(CountryDialog.NAME_MAP.get(cur)));
			viewHolder.caption.setText(R.string.str_select_country_for_searching);
		}
	}
		
	/**
	 * Adapter with a fixed six rows. Positions 0 to 5 are Facebook, Twitter, Tencent, Sina, Kaixin
	 * and Renren, the same order that onItemClick switches on.
	 */
	public class ProviderAdapter extends BaseAdapter  {
		Context context;
		LayoutInflater inflater;

		final static int MaxCount = 6;
		
		class ViewHolder {
			ImageView image;
			TextView text;
			
			ViewHolder() {
			}
		}
		
		public ProviderAdapter(Context context) {
			this.context = context;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return MaxCount;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// A row is inflated only when no recycled view is offered. The holder kept in the tag
			// avoids repeated findViewById calls, and the trailing image is made invisible, so it
			// still takes up its space.
			if (convertView == null) {
				ViewHolder viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.list_item_1, null);
				viewHolder.image = (ImageView) convertView.findViewById(R.id.list_item_1_icon);
				viewHolder.text = (TextView) convertView.findViewById(R.id.list_item_1_caption);
				convertView.findViewById(R.id.list_item_1_img).setVisibility(View.INVISIBLE);
				
				convertView.setTag(viewHolder);
			}
			
			ViewHolder viewHolder = (ViewHolder) convertView.getTag();
			switch (position) {
			case 0:
				viewHolder.image.setImageResource(R.drawable.facebook);
				viewHolder.text.setText(R.string.str_facebook);
				break;
			case 1:
				viewHolder.image.setImageResource(R.drawable.twitter);
				viewHolder.text.setText(R.string.str_twitter);
				break;
			case 2:
				viewHolder.image.setImageResource(R.drawable.tencent);
				viewHolder.text.setText(R.string.str_tencent);
				break;
			case 3:
				viewHolder.image.setImageResource(R.drawable.sina);
				viewHolder.text.setText(R.string.str_sina);
				break;
			case 4:
				viewHolder.image.setImageResource(R.drawable.kaixin);
				viewHolder.text.setText(R.string.str_kaixin);
				break;
			case 5:
				viewHolder.image.setImageResource(R.drawable.renren);
				viewHolder.text.setText(R.string.str_renren);
				break;
			}

			return convertView;
		}
	}
	
	private Facebook.DialogListener facebookListener = new Facebook.DialogListener() {
		@Override
		public void onFacebookError(FacebookError e) {
			// Posting through runOnUiThread lets the toast show whichever thread delivers the
			// error. A null error adds no message text after the prefix.
			context.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(
							context,
							context.getResources().getString(
									R.string.str_login_fail_due_to)
									+ ((e != null) ? e.getMessage() : ""),
							Toast.LENGTH_SHORT).show();
				}
			});
			
		}
		
		@Override
		public void onError(DialogError e) {
			context.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(context,
							context.getResources().getString(R.string.str_login_fail_due_to)
							+ ((e != null) ? e.getMessage() : ""),
							Toast.LENGTH_SHORT).show();
				}
			});
		}
		
		@Override
		public void onComplete(Bundle values) {
			// Copies the token and expiry from the result into the Facebook object, then saves the
			// values as that object reports them. The stored expiry is therefore whatever
			// setAccessExpiresIn derived from expires_in.
			facebook.setAccessToken(values.getString("access_token"));
			facebook.setAccessExpiresIn(values.getString("expires_in"));
			PrefStore.saveFBAccessToken(context, facebook.getAccessToken());
			PrefStore.saveFBExpire(context, facebook.getAccessExpires());
		}
		
		@Override
		public void onCancel() {
			
		}
	};

	/**
	 * Builds a new SettingView on every call.
	 */
	public static DigMobiView getInstance(Activity context) {
		return new SettingView(context);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		// Positions follow ProviderAdapter's row order, and each case applies the same check as
		// the matching tag in onClick.
		switch (position) {
		case 0:// facebook
			if (app.isFacebookLogin()) {
				context.showDialog(DIALOG_RESET_FB_ACCESS_TOKEN);
			} else {
				facebook = app.getFacebook();
				facebook.authorize(context, PERMISSIONS, facebookListener);
			}
			break;
		case 1://twitter 
			if (app.isTwitterLogin)
				context.showDialog(DIALOG_RESET_TWITTER_ACCESS_TOKEN);
			else {
				new TwitterDialog(context).show();
			}
			break;
		case 2:// 腾讯
			if (app.isLogin(SocialNetwork.Tencent)) {
				context.showDialog(DIALOG_RESET_TENCENT_ACCESS_TOKEN);
			} else {
				app.login(SocialNetwork.Tencent, context);
			}
			break;
		case 3:// 新浪
			if (app.isLogin(SocialNetwork.Sina)) {
				context.showDialog(DIALOG_RESET_SINA_ACCESS_TOKEN);
			} else {
				app.login(SocialNetwork.Sina, context);
			}
			break;
		case 4: // 开心
			if (app.isLogin(SocialNetwork.Kaixin)) {
				context.showDialog(DIALOG_RESET_KAIXIN_ACCESS_TOKEN);
			} else {
				app.login(SocialNetwork.Kaixin, context);
			}
			break;
		case 5://人人
			if (app.isLogin(SocialNetwork.Renren)) {
				context.showDialog(DIALOG_RESET_RENREN_ACCESS_TOKEN);
			} else {
				app.login(SocialNetwork.Renren, context);
			}
			break;
		}
	}

}
