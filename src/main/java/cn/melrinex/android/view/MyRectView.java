package cn.melrinex.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Scan target frame drawn over the camera preview. Preview decodes the same part of each camera
 * frame, and in debug mode puts each decode result in this view's text.
 */
public class MyRectView extends TextView {
	private Paint mPaint = new Paint();

	public MyRectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.YELLOW);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(3);
		// The text uses the frame's colour.
		setTextColor(mPaint.getColor());
	}

	/**
	 * The target within a w by h area: the middle three quarters across, the middle third down.
	 */
	public Rect getFrame(int w, int h) {
		// Integer division, so the edges round down. For 640 by 480, this gives Rect(80, 160, 560,
		// 320), which is 480 by 160.
		return new Rect(w / 8, h / 3, w * 7 / 8, h * 2 / 3);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawRect(getFrame(getWidth(), getHeight()), mPaint);
	}
}
