package cn.melrinex.android.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.melrinex.android.R;

/**
 * Progress strip of ten dots in which one highlighted dot moves along every 300 ms, driven by a
 * Handler on the thread that built the view.
 */
public class SearchingView extends FrameLayout implements Runnable{
	private Handler mHandler = new Handler();
	private int mCurrentIndex;
	/**
	 * The length of 10 must match the ten ids p1 to p10 looked up in init().
	 */
	private ImageView[] viewMap = new ImageView[10];
	int index = 0;
	private int width;
	private int height;
	
	public SearchingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public SearchingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public SearchingView(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		View view = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.searching_progress_layout, null);
		addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		
		viewMap[0] = (ImageView) view.findViewById(R.id.p1);
		viewMap[1] = (ImageView) view.findViewById(R.id.p2);
		viewMap[2] = (ImageView) view.findViewById(R.id.p3);
		viewMap[3] = (ImageView) view.findViewById(R.id.p4);
		viewMap[4] = (ImageView) view.findViewById(R.id.p5);
		viewMap[5] = (ImageView) view.findViewById(R.id.p6);
		viewMap[6] = (ImageView) view.findViewById(R.id.p7);
		viewMap[7] = (ImageView) view.findViewById(R.id.p8);
		viewMap[8] = (ImageView) view.findViewById(R.id.p9);
		viewMap[9] = (ImageView) view.findViewById(R.id.p10);
	
		viewMap[index].setImageResource(R.drawable.progress2);
		// The first step is posted from init(), so the animation starts as soon as the view is
		// built.
		mHandler.postDelayed(this, 300);
	}

	@Override
	public void run() {
		// Once the view is not visible the loop stops without posting again; attaching the view
		// to a window starts it again.
		if (getVisibility() != View.VISIBLE) 
			return;
		
		viewMap[index].setImageResource(R.drawable.progress1);
		index ++;
		// Wraps around, so after dot 10 the highlight goes back to dot 1.
		if (index >= viewMap.length) {
			index = 0;
		}
		viewMap[index].setImageResource(R.drawable.progress2);
		
		mHandler.postDelayed(this, 300);
	}
	
	 @Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		width = r - l;
		height = b - t;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Starts the loop again after a detach; the pending step is removed first so only one
		// loop runs.
		mHandler.removeCallbacks(this);
		mHandler.postDelayed(this, 300);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The loop stops on detach, so it does not keep posting after the view is gone.
		mHandler.removeCallbacks(this);
	}
	
}
