/*
 * Shows a locale-specific splash for three seconds, then opens either the first-launch screen or
 * the main screen and finishes. A delayed post of this Runnable drives the switch; onStop cancels
 * it and onRestart posts it again. The back key is swallowed, so the wait cannot be cut short.
 */
package cn.melrinex.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import cn.melrinex.android.util.PrefStore;

import java.util.Locale;

public class SplashActivity extends Activity implements Runnable {

	private Handler mHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mHandler.postDelayed(this, 3000);
		setContentView(R.layout.splash_layout);
		
		ImageView splashLogo = (ImageView) findViewById(R.id.splash_logo);
		ImageView titleImage = (ImageView) findViewById(R.id.splash_logo_title);
		// For zh the title image is hidden and the logo is swapped, with TW getting its own
		// variant and other zh regions the other one.
		if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
			titleImage.setVisibility(View.GONE);
			if (Locale.getDefault().getCountry().equalsIgnoreCase("TW"))
				splashLogo.setImageResource(R.drawable.logo_zh_tw);
			else
				splashLogo.setImageResource(R.drawable.logo_zh_cn);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return true;
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A splash that is left (home key) or recreated (rotation) opens nothing; one that is
		// shown again waits its full time once more.
		mHandler.removeCallbacks(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		mHandler.postDelayed(this, 3000);
	}
	

	@Override
	public void run() {
		Intent intent = new Intent() ;
		
		if (PrefStore.isFirstLaunch(this)) {
			// is first time
			intent.setClass(SplashActivity.this, FirstTimeShowActivity.class);
		} else {
			// is not first time
			intent.setClass(SplashActivity.this, MainActivity.class);
		}

		startActivity(intent);
		// Finishing removes the splash from the back stack.
		finish();
	}

}
