/*
 * Stand-in for the Google AdMob SDK's banner view (com.google.ads.AdView). The ad service is not
 * rebuilt, so this is an empty slot of the banner's height: loadAd serves nothing and never calls
 * the listener back (the app's onFailedToReceiveAd would reload at once and loop).
 */
package com.google.ads;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdView extends LinearLayout implements Ad {
	public AdView(Activity activity, AdSize size, String publisherId) {
		super(activity);
		setMinimumHeight(Math.round(size.height * activity.getResources().getDisplayMetrics().density));
	}

	public void setAdListener(AdListener listener) {
	}

	public void loadAd(AdRequest request) {
	}

	public void stopLoading() {
	}

	public void destroy() {
	}
}
