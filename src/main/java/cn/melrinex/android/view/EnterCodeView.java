/*
 * Screen holding a code entry field, a search button and a voice search icon. Clicks on both
 * controls go to the owning MainActivity, which acts as their click listener. The layout is
 * inflated anew on every onResume, so getView returns null before the first resume, and text typed
 * into the field is not kept across resumes.
 */
package cn.melrinex.android.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import cn.melrinex.android.MainActivity;
import cn.melrinex.android.R;

public class EnterCodeView implements DigMobiView {
	private MainActivity mContext;
	private View mView;
	private EditText mEnterCode;
	private Button mSearchButton;
	private ImageView mVoiceSearch;
	
	public static DigMobiView getInstance(MainActivity context) {
		return new EnterCodeView(context);
	}

	private EnterCodeView(MainActivity context) {
		mContext = context;
	}
	@Override
	public View getView() {
		return mView;
	}

	@Override
	public void onPause() {
		
	}

	@Override
	public void onResume() {
		LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mView = mInflater.inflate(R.layout.enter_code_layout, null);
		mEnterCode = (EditText) mView.findViewById(R.id.enter_code);
		mSearchButton = (Button) mView.findViewById(R.id.search);
		mSearchButton.setOnClickListener(mContext);
		mVoiceSearch = (ImageView) mView.findViewById(R.id.voice_search);
		mVoiceSearch.setOnClickListener(mContext);
	}

	@Override
	public void close() {
		
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}
 
}
