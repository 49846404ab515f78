package cn.melrinex.android.view;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import cn.melrinex.android.Constants;
import cn.melrinex.android.DigmobiService;
import cn.melrinex.android.MainActivity;
import cn.melrinex.android.R;
import cn.melrinex.android.util.ActionHelper;

/**
 * The More page: a list of settings, update check, feedback, about and client id. Settings,
 * feedback and about are sub-pages shown in the flipper; back on a sub-page returns to the list.
 */
public class MoreView implements DigMobiView, AdapterView.OnItemClickListener, View.OnClickListener, Constants {
	// Rows in list order; onItemClick goes by these positions.
	private static final int[] ICONS = { R.drawable.settings_small, R.drawable.update_apps_small,
			R.drawable.feedback_small, R.drawable.about_small, R.drawable.id_small };
	/**
	 * TITLES must match ICONS in length and order. getCount uses ICONS.length and getView indexes
	 * both arrays.
	 */
	private static final int[] TITLES = { R.string.str_more_setting, R.string.str_more_update,
			R.string.str_more_feedback, R.string.str_more_about, R.string.str_more_client };

	private MainActivity mContext;
	private View mView;
	private ViewFlipper mFlipper;
	private ListView mList;
	private View mSetting, mAbout, mFeedback;
	/**
	 * This is the title of the page on show, which onResume puts back.
	 */
	private int mTitle = R.string.str_main_more;

	public static DigMobiView getInstance(MainActivity context) {
		return new MoreView(context);
	}

	private MoreView(MainActivity context) {
		mContext = context;
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mView = inflater.inflate(R.layout.more_ui, null);
		mFlipper = (ViewFlipper) mView.findViewById(R.id.setting_flipper);
		mList = (ListView) mView.findViewById(R.id.more_list);
		mList.setAdapter(new BaseAdapter() {
			public int getCount() {
				return ICONS.length;
			}

			public Object getItem(int position) {
				return position;
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View view, ViewGroup parent) {
				// A recycled row keeps its background; only the icon and caption are set for each
				// position.
				if (view == null) {
					view = inflater.inflate(R.layout.list_item_1, null);
					view.setBackgroundResource(R.drawable.selected_d);
				}
				((ImageView) view.findViewById(R.id.list_item_1_icon)).setImageResource(ICONS[position]);
				((TextView) view.findViewById(R.id.list_item_1_caption)).setText(TITLES[position]);
				return view;
			}
		});
		mList.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// These positions follow the order of ICONS and TITLES. Reordering the rows means changing
		// these cases too.
		switch (position) {
		case 0:
			if (mSetting == null) {
				// The settings page is SettingView's, added to the flipper once.
				mSetting = ViewHelper.getInstance(mContext).getDigMobiView(ViewHelper.ViewFlag.SettingView).getView();
				mFlipper.addView(mSetting);
			}
			show(mSetting, R.string.str_more_setting);
			break;
		case 1:
			DigmobiService.checkNewVersion(mContext);
			break;
		case 2:
			if (mFeedback == null) {
				// A ViewStub inflates only once and then leaves the hierarchy. The page is
				// therefore kept in mFeedback, and the stub is never looked up again.
				mFeedback = ((ViewStub) mView.findViewById(R.id.feedback_stub)).inflate();
				mFeedback.findViewById(R.id.feedback_send).setOnClickListener(this);
			}
			show(mFeedback, R.string.str_more_feedback);
			break;
		case 3:
			if (mAbout == null) {
				mAbout = ((ViewStub) mView.findViewById(R.id.about_stub)).inflate();
			}
			show(mAbout, R.string.str_more_about);
			break;
		case 4:
			mContext.showDialog(DIALOG_CLIENT_ID);
			break;
		}
	}

	private void show(View page, int title) {
		// page must already be a child of mFlipper, or indexOfChild returns -1.
		mFlipper.setDisplayedChild(mFlipper.indexOfChild(page));
		mTitle = title;
		mContext.setTitle(title);
	}

	/**
	 * Feedback send: the message and the contact go to the server off the UI thread while the wait
	 * bar shows; a toast tells whether it went, and a sent one returns to the list.
	 */
	@Override
	public void onClick(final View send) {
		// mFeedback is set here, because this listener is registered only after the feedback page
		// is inflated.
		final EditText msg = (EditText) mFeedback.findViewById(R.id.feedback_msg);
		EditText contact = (EditText) mFeedback.findViewById(R.id.feedback_contact);
		final View waitBar = mFeedback.findViewById(R.id.feedback_wait_bar);
		waitBar.setVisibility(View.VISIBLE);
		// Send stays disabled until the reply, so one message is not sent twice.
		send.setEnabled(false);
		new AsyncTask<String, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(String... text) {
				return ActionHelper.feedback(mContext, text[0]);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				waitBar.setVisibility(View.GONE);
				send.setEnabled(true);
				if (result) {
					Toast.makeText(mContext, "Send feedback success!", Toast.LENGTH_SHORT).show();
					// Only the message is cleared; the contact stays for the next feedback.
					msg.setText("");
					show(mList, R.string.str_main_more);
				} else {
					Toast.makeText(mContext, "Send feedback failed!", Toast.LENGTH_SHORT).show();
				}
			}
		}.execute((msg.getText() + "\n" + contact.getText()).trim());
	}

	@Override
	public View getView() {
		return mView;
	}

	@Override
	public void onResume() {
		// The bottom bar sets the More title; a sub-page still shown keeps its own.
		mContext.setTitle(mTitle);
	}

	@Override
	public void onPause() {
	}

	@Override
	public void close() {
	}

	@Override
	public boolean onBackPressed() {
		// Returning false leaves the back key to the activity.
		if (mFlipper.getCurrentView() == mList) {
			return false;
		}
		show(mList, R.string.str_main_more);
		return true;
	}
}
