package cn.melrinex.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.melrinex.android.SearchingActivity;
import cn.melrinex.decoder.dcdUPCEAN;

import java.io.IOException;

/**
 * Camera preview of the scanner. The camera is open while the surface exists; the part of each
 * preview frame (NV21, its Y plane first) under the target of MyRectView goes to the decoder, and
 * the first GTIN read starts a search as a scan and closes the scanner.
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private Activity mActivity;
	private MyRectView mRectView;
	private Camera mCamera;
	private Camera.Size mSize;
	private dcdUPCEAN mDecoder;
	private boolean mDebug;

	public Preview(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
		// Needed for a camera preview before Android 3.0.
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void setActivity(Activity activity) {
		mActivity = activity;
	}

	public void setRectView(MyRectView rectView) {
		mRectView = rectView;
	}

	/**
	 * Debug mode shows each decode attempt's result and time in the target's text.
	 */
	public void toggleDebug() {
		mDebug = !mDebug;
		mRectView.setText("");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mCamera = Camera.open();
		mDecoder = dcdUPCEAN.getObj();
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// The crop in onPreviewFrame needs mSize, so the size is read before the callback is set.
		mSize = mCamera.getParameters().getPreviewSize();
		mCamera.setPreviewCallback(this);
		mCamera.startPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The callback is removed before stop and release, so no frame reaches a released camera
		// or a freed decoder.
		mCamera.setPreviewCallback(null);
		mCamera.stopPreview();
		mCamera.release();
		mCamera = null;
		// The decoder is freed each time the surface goes and fetched again in surfaceCreated.
		mDecoder.dcdUPCEANFree(mDecoder.mPointer);
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		long start = System.currentTimeMillis();
		// The frame is computed in preview pixels, not view pixels, keeping the same proportions
		// as the drawn target.
		Rect r = mRectView.getFrame(mSize.width, mSize.height);
		int w = r.width(), h = r.height();
		byte[] y = new byte[w * h];
		for (int i = 0; i < h; i++)
			System.arraycopy(data, (r.top + i) * mSize.width + r.left, y, i * w, w);
		int n = mDecoder.decoderUPCEANProcess(mActivity, mDecoder.mPointer, y, w, h, mDecoder.mGtinData);
		String gtin = new String(mDecoder.mGtinData, 0, n);
		if (mDebug)
			mRectView.setText((n > 0 ? gtin : "none") + ", " + (System.currentTimeMillis() - start) + " ms");
		if (n > 0) {
			// The callback is removed at once, so frames arriving before finish do not start a
			// second search.
			camera.setPreviewCallback(null);
			Intent intent = new Intent(mActivity, SearchingActivity.class);
			intent.putExtra(SearchingActivity.KEYWORDS, gtin);
			intent.putExtra(SearchingActivity.TYPE, SearchingActivity.TYPE_SCAN);
			mActivity.startActivity(intent);
			mActivity.finish();
		}
	}
}
