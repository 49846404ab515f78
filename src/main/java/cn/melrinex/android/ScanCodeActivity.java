/*
 * Shows a landscape camera preview with a rectangle overlay, and keeps the screen fully awake only
 * while the activity is in the foreground. onCreate connects the Preview to this activity and to
 * the MyRectView, and stores the display size that the touch handler uses. onResume acquires the
 * wake lock and registers the screen-off receiver. onPause releases and unregisters both, then
 * finishes the activity, so one screen can never be resumed twice. A fixed sequence of taps on the
 * four screen quarters toggles the preview's debug mode.
 */
package cn.melrinex.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.WindowManager;

import cn.melrinex.android.view.MyRectView;
import cn.melrinex.android.view.Preview;

public class ScanCodeActivity extends Activity {
	
	private PowerManager mPm;
	private PowerManager.WakeLock mWl;
	
	/**
	 * Closes the activity as soon as the screen turns off; it is registered only between onResume
	 * and onPause.
	 */
	BroadcastReceiver mScreenOff = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	private Preview mPreview;

	private int mScreenWidth;

	private int mScreenHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.scan_ui);
		
		mPreview = (Preview) findViewById(R.id.camera);
		mPreview.setActivity(this);
		MyRectView rectView = (MyRectView) findViewById(R.id.rectView);
		mPreview.setRectView(rectView);
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// Read once at creation; dispatchTouchEvent halves these with >> 1 to split the screen,
		// e.g. 800x480 splits at x=400 and y=240.
		mScreenWidth = wm.getDefaultDisplay().getWidth();
		mScreenHeight = wm.getDefaultDisplay().getHeight();
		
		mPm = (PowerManager) getSystemService(Activity.POWER_SERVICE);
		mWl = mPm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "melrinex");
	}
	@Override
	protected void onResume(){
		super.onResume();
		mWl.acquire();
		registerReceiver(mScreenOff, new IntentFilter(
				Intent.ACTION_SCREEN_OFF));
	}
	@Override
	protected void onPause(){
		super.onPause();
		// Must pair with the acquire in onResume; finishing right after means no second resume can
		// acquire it again.
		mWl.release();
		unregisterReceiver(mScreenOff);
		finish();
	}
	/**
	 * Number of taps of the corner sequence matched so far, from 0 to 3.
	 */
	private int index = 0;
	/**
	 * Tapping the screen quarters in the order top-left, bottom-right,
	 * top-right, bottom-left toggles the preview's debug mode.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			
			int x = (int) event.getX();
			int y = (int) event.getY();
			// A tap in the wrong quarter leaves index unchanged instead of resetting it, and a tap
			// exactly on a midline matches no quarter because every comparison is strict.
			switch (index) {
			case 0:
				if ((x < (mScreenWidth >> 1)) && (y < (mScreenHeight >> 1)))
					index++;
				break;
			case 1:
				if ((x > (mScreenWidth >> 1)) && (y > (mScreenHeight >> 1)))
					index++;
				break;
			case 2:
				if ((x > (mScreenWidth >> 1)) && (y < (mScreenHeight >> 1)))
					index++;
				break;
			case 3:
				if ((x < (mScreenWidth >> 1)) && (y > (mScreenHeight >> 1))) {
					index = 0;
					mPreview.toggleDebug();
				}
				break;
			default:
				break;
			}
		}
		// Every event is still passed on, so normal touch handling works during the sequence.
		return super.dispatchTouchEvent(event);
	}
}
