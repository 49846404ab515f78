/*
 * Lifecycle contract for screens that supply a view and handle back presses.
 */
package cn.melrinex.android.view;

import android.view.View;

public interface DigMobiView {
	View getView();
	void onResume();
	void onPause();
	void close();
	boolean onBackPressed();
}
