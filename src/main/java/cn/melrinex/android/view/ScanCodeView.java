/*
 * Shows a single scan button: the constructor inflates scan_button and registers itself as its
 * click handler, and each click starts ScanCodeActivity from the stored context. The lifecycle
 * callbacks hold no state, and back presses are reported as not handled.
 */
package cn.melrinex.android.view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import cn.melrinex.android.MainActivity;
import cn.melrinex.android.R;
import cn.melrinex.android.ScanCodeActivity;

public class ScanCodeView implements DigMobiView, View.OnClickListener {
	 private Context mContext;
	 private View    mView;
	 
    private ScanCodeView(Context context) {
    	mContext = context;
    	
		mView  = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.scan_button, null);
		mView.findViewById(R.id.scan_button).setOnClickListener(this);
	}

	@Override
	public View getView() {
		return mView;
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
	
	/**
	 * Every call builds a new instance, and the activity serves as the Context used both to
	 * inflate the layout and to launch the scanner.
	 */
	public static DigMobiView getInstance(MainActivity context){
		return  new ScanCodeView(context);
	 }

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		intent.setClass(mContext, ScanCodeActivity.class);
		mContext.startActivity(intent);
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}
}
