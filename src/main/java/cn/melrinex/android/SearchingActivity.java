/*
 * Shows product search results for a keyword taken from the launching Intent, fetching each
 * product's thumbnail before the product appears. ProductQueryHelper delivers result pages through
 * onQueryComplete or onQueryFail. Pages go into the adapter's queue, where a worker thread
 * downloads and scales each image and then adds the product and image to two parallel lists on the
 * UI thread. The first added product replaces the searching view with the list and records the
 * keyword in search history once. The list's extra last row is a footer that asks for the next
 * page, and a banner ad and location listening run beside the search.
 */
package cn.melrinex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.melrinex.android.database.SearchTable;
import cn.melrinex.android.location.LocationHelper;
import cn.melrinex.android.util.LogUtil;
import cn.melrinex.android.util.ProductQueryHelper;
import cn.melrinex.android.util.ProductQueryHelper.ProductInfo;
import cn.melrinex.android.util.ProductQueryHelper.QueryListener;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdRequest.ErrorCode;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArrayList;

public class SearchingActivity extends Activity implements
		QueryListener, OnItemClickListener ,OnScrollListener,AdListener {

	public static final String KEYWORDS = "keywords";
	public static final String TYPE = "type";
	/**
	 * Message code that lets the worker thread ask the UI thread to refresh the adapter.
	 */
	public static final int Refresh_Product_List_UI = 1;
	public static final int TYPE_INPUT = 1;
	public static final int TYPE_SCAN = 2;
	/**
	 * Thumbnails are scaled to 64x64 pixels.
	 */
	private static final int EXPECTED_IMAGE_SIZE = 64;
	private static final int DIALOG_NO_PRODUCT = 1;
	private static final int DIALOG_NETWORK_ERROR = 2;
	/**
	 * Milliseconds, applied separately to connecting and to reading an image.
	 */
	private static final int CONNECTION_TIMEOUT = 10000;
	private String mKeywords;
	private ProductQueryHelper mHelper;
	private ListView mListView;
	private ProductListAdapter mAdapter;
	private SQLiteDatabase mDb;
	/**
	 * Set on the first content change, so the keyword is written to SearchTable at most once for
	 * each activity.
	 */
	private boolean mHasRecordSearchHistory;
	/**
	 * True once a query returns nothing or the helper reports noMoreProducts; the footer then
	 * reads "no more", is disabled, and clicking it no longer queries.
	 */
	private boolean mIsNoMoreProducts;
	private TextView title;
	private int mSearchType;
	private AdView mAdView;
	
	public void setTitle(int resId)
	{
		title.setText(resId);
	}
	public void setTitle(String title)
	{
		this.title.setText(title);
	}
	/**
	 * Built while the activity is constructed on the main thread, so worker-thread messages are
	 * handled on the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Refresh_Product_List_UI:
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				break;
			default:
				break;

			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(savedInstanceState != null)
		{System.out.println(":::::::::::::::savedInstanceState"+savedInstanceState.size());}
		setContentView(R.layout.searching_product_layout);
		title = (TextView) findViewById(R.id.main_title_text);
		setTitle(R.string.str_product_search);
		findViewById(R.id.bb_back).setBackgroundResource(R.drawable.bb1);
		mDb = ((MainApp) getApplication()).getDataBase();
		
		mAdapter = new ProductListAdapter(SearchingActivity.this);
		mListView = (ListView) findViewById(R.id.list_view);
		mListView.setCacheColorHint(Color.TRANSPARENT);
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(this);
		mListView.setDivider( getResources().getDrawable(R.drawable.bottom1));
		mListView.setFadingEdgeLength(0);
		mListView.setVerticalScrollBarEnabled(true);
		Intent intent = getIntent();
		mKeywords = intent.getStringExtra(KEYWORDS);
		// A missing type extra counts as TYPE_INPUT.
		mSearchType = intent.getIntExtra(TYPE, TYPE_INPUT);
		mHelper = ProductQueryHelper.newProductQueryHelper(
				SearchingActivity.this, mKeywords);
		mHelper.setListener(this);
		// The query starts before the worker thread, but that is fine: the worker checks the queue
		// before waiting, so products queued early are still picked up.
		mHelper.query();
		mAdapter.startRun();
		
		mAdView = new AdView(this,AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		ViewGroup ad = (ViewGroup) findViewById(R.id.ads);
		ad.addView(mAdView, new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		AdRequest request = new AdRequest();
		mAdView.setAdListener(this);
		request.addKeyword(mKeywords);
		mAdView.loadAd(request);
	}
	@Override
	protected void onStart() {
		super.onStart();
		LocationHelper.getInstance(this).startListen();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		LocationHelper.getInstance(this).stopListen();
	}

	@Override
	public void onQueryComplete(final ArrayList<ProductInfo> products) {

		// && binds tighter than ||, so an empty page goes to addProduct once the searching view is
		// hidden, which marks the end of results; only an empty first result shows the no-product
		// dialog.
		if (products != null && products.size() != 0
				|| findViewById(R.id.searching_view).getVisibility() != View.VISIBLE) {
			mAdapter.addProduct(products);
		} else {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					findViewById(R.id.searching_view).setVisibility(View.GONE);
					showDialog(DIALOG_NO_PRODUCT);
				}
			});

		}

	}
	
	/**
	 * Builds the dialogs for showDialog; both dialogs finish the activity whether confirmed or
	 * cancelled.
	 */
	protected Dialog onCreateDialog(int id) {
		if (DIALOG_NO_PRODUCT == id) {
			return createNoProductDialog();
		} else if (DIALOG_NETWORK_ERROR == id) {
			return createNetworkErrorDialog();
		}
		return super.onCreateDialog(id);
	}

	private Dialog createNetworkErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon);
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.str_network_error);
		builder.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		builder.setPositiveButton(R.string.str_ok,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		return builder.create();
	}

	private Dialog createNoProductDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon);
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.str_no_product);
		builder.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		builder.setPositiveButton(R.string.str_ok,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		return builder.create();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		mHelper.setListener(null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the worker loop; on its way out the worker recycles every bitmap.
		mAdapter.stop();
		mAdView.stopLoading();
		mAdView.setAdListener(null);
		mAdView.destroy();
	}

	@Override
	public void onQueryFail() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				findViewById(R.id.searching_view).setVisibility(View.GONE);
				showDialog(DIALOG_NETWORK_ERROR);
			}
		});
	}

	/**
	 * mProductList and mProductImageList grow together in changeContent, one image per product
	 * (the placeholder when a download fails), so one position indexes both. The row after the
	 * last product is the footer.
	 */
	class ProductListAdapter extends BaseAdapter implements
			Runnable {

		private ArrayList<ProductInfo> mProductList = new ArrayList<ProductInfo>();
		/**
		 * Appended on the UI thread and iterated by the worker in gcBitmap; a copy-on-write list
		 * lets that iteration run while appends happen.
		 */
		private CopyOnWriteArrayList<BitmapDrawable> mProductImageList = new CopyOnWriteArrayList<BitmapDrawable>();
		/**
		 * Products waiting for their image; also the monitor for the wait/notify between
		 * addProduct, stop and run.
		 */
		private LinkedList<ProductInfo> mToBeQueryList = new LinkedList<ProductInfo>();
		private boolean mIsRun = true;
		/**
		 * Placeholder for the footer row and for failed images; one shared instance, so it is
		 * recycled only once.
		 */
		private BitmapDrawable mUnknown;
		private boolean mIsLoading;

		public ProductListAdapter(Context context) {
			
			Bitmap unknown = BitmapFactory.decodeResource(
					context.getResources(), R.drawable.unknow);
			mUnknown = new BitmapDrawable(unknown);

		}

		public ProductInfo getProductInfo(int position) {
			return mProductList.get(position);
		}

		public Bitmap getProductImage(int position) {
			return mProductImageList.get(position).getBitmap();
		}
		/**
		 * Runs on the worker after its loop ends. The isRecycled checks skip bitmaps already
		 * recycled, such as the placeholder when it appears several times in the image list.
		 */
		private void gcBitmap()
		{
			for (BitmapDrawable bd : mProductImageList) {
				if (!bd.getBitmap().isRecycled()) {
					bd.getBitmap().recycle();
				}
			}
			if(!mUnknown.getBitmap().isRecycled())
				mUnknown.getBitmap().recycle();
		}
		public void startRun() {
			new Thread(this).start();
		}

		/**
		 * Flag and notify under the lock wake a waiting worker, which then sees mIsRun false and
		 * exits; a worker busy downloading finishes its current item first.
		 */
		public void stop() {
			synchronized (mToBeQueryList) {
				mIsRun = false;
				mToBeQueryList.notify();
			}
		}

		public void addProduct(ArrayList<ProductInfo> products) {
			// A null or empty page queues nothing; it only switches the footer to "no more
			// products".
			if (products == null || products.size() == 0) {
				LogUtil.d(":::::::::::::no more products");
				mIsNoMoreProducts = true;
				notifyDataSetChanged();
				return;
			}
			synchronized (mToBeQueryList) {
				for (ProductInfo product : products) {
					// Null entries are dropped.
					if (product != null) {
						mToBeQueryList.add(product);
					}
				}
				mToBeQueryList.notify();
			}
		}

		@Override
		public int getCount() {

			// One extra for the footer at index mProductList.size(); e.g. 3 products give a count
			// of 4 with the footer at row 3.
			return mProductList.size() + 1;
		}

		/**
		 * Returns false for the footer row once there are no more products.
		 */
		@Override
		public boolean isEnabled(int position) {
			return !(mIsNoMoreProducts && position == mProductList.size());
		}

		@Override
		public Object getItem(int position) {

			return position;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.product_list_item1, null);
				viewHolder = new ViewHolder();
				viewHolder.authorName = (TextView) convertView
						.findViewById(R.id.author_name);
				viewHolder.product = (TextView) convertView
						.findViewById(R.id.product_title);
				viewHolder.price = (TextView) convertView
						.findViewById(R.id.price);
				viewHolder.imageView = (ImageView) convertView
						.findViewById(R.id.product_image);
				convertView.setBackgroundResource(R.drawable.selected_d);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Footer text is chosen in the order no-more, then loading, then load-more.
			if (position == mProductList.size()) {
				viewHolder.imageView.setBackgroundDrawable(mUnknown);
				if (mIsNoMoreProducts) {
					viewHolder.product
							.setText(getString(R.string.str_no_more_products));
				} else if (mIsLoading) {
					viewHolder.product
					.setText(getString(R.string.str_loading));
				} else {
					viewHolder.product
							.setText(getString(R.string.str_load_more));
				}
				// Hidden for the footer; the other branch makes them visible again, because row
				// views are reused.
				viewHolder.authorName.setVisibility(View.GONE);
				viewHolder.price.setVisibility(View.GONE);
			} else {
				viewHolder.authorName.setVisibility(View.VISIBLE);
				viewHolder.price.setVisibility(View.VISIBLE);
				ProductInfo info = mProductList.get(position);
				viewHolder.product.setText(info.title);
				viewHolder.imageView.setBackgroundDrawable(mProductImageList
						.get(position));
				viewHolder.authorName.setText(getString(R.string.str_seller)+" "+info.author);
				viewHolder.price.setText(info.inventoriesPrice+" "+info.inventoriesCurrency);
			}
			return convertView;
		}

		@Override
		public void run() {
			// Under the lock the worker either waits on an empty queue or takes the first product;
			// the download happens outside the lock so addProduct is not blocked meanwhile.
			while (mIsRun) {
				ProductInfo info = null;
				synchronized (mToBeQueryList) {
					mIsLoading = true;
					if (mToBeQueryList.size() == 0) {
						try {
							// Both arguments are null, and changeContent posts nothing in that
							// case.
							changeContent(null, null);
							mIsLoading = false;
							// When the queue drains and the helper has no more products, the
							// footer is switched to "no more" through the handler.
							if (mHelper.noMoreProducts) {
								mIsNoMoreProducts = true;
								handler.sendEmptyMessage(Refresh_Product_List_UI);
							}
							// Releases the lock until addProduct or stop notifies; an interrupt is
							// ignored and continue re-checks mIsRun and the queue.
							mToBeQueryList.wait();
						} catch (InterruptedException e) {
						}
						continue;
					}
					info = mToBeQueryList.removeFirst();
				}
				BitmapDrawable bitmapDrawable = queryImage(info);
				addLoadedProduct(info, bitmapDrawable);
			}
			LogUtil.d(":::::::::::::::::;thread over");
			gcBitmap();
		}

		/**
		 * Substitutes the placeholder for a failed image so both lists keep the same length.
		 */
		private void addLoadedProduct(final ProductInfo info,
				final BitmapDrawable bitmapDrawable) {
			BitmapDrawable dr = bitmapDrawable;
			if (dr == null) {
				dr = mUnknown;
			}
			changeContent(info, dr);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Runs after changeContent's runnable, since both are posted in order from the
					// worker, so size 1 means the first product; the adapter is attached only
					// then, which keeps the searching view up until something can be shown.
					if (mProductList.size() == 1) {
						findViewById(R.id.searching_view)
								.setVisibility(View.GONE);
						setTitle(R.string.str_product_list);
						mListView.setAdapter(mAdapter);
					}
				}
			});
		}

		private void changeContent(final ProductInfo info,
				final BitmapDrawable bitmapDrawable) {
			// With both arguments null nothing is posted.
			if (info != null || bitmapDrawable != null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (info != null) {
							mProductList.add(info);
						}
						if (bitmapDrawable != null) {
							mProductImageList.add(bitmapDrawable);
						}
						notifyDataSetChanged();
						if (!mHasRecordSearchHistory) {

							mHasRecordSearchHistory = true;
							// Any type other than TYPE_INPUT is recorded as TYPE_SCAN.
							if(mSearchType == TYPE_INPUT)
							{
								SearchTable.insert(mDb, mKeywords, TYPE_INPUT);
							}else
							{
								SearchTable.insert(mDb, mKeywords, TYPE_SCAN);
							}
						}
					}
				});
			}
		}

		/**
		 * Returns null when the product has no image URL, the URL is malformed, reading fails, or
		 * the data does not decode; the stream is closed in every case.
		 */
		private BitmapDrawable queryImage(final ProductInfo product) {
			BitmapDrawable bitmapDrawable = null;
			InputStream is = null;
			if (product.image != null) {
				try {
					URL url = new URL(product.image);
					LogUtil.d("::::: image url:"+product.image);
					URLConnection conn = url.openConnection();
					// Connecting and reading both time out, so a stalled image server cannot hold
					// the worker.
					conn.setConnectTimeout(CONNECTION_TIMEOUT);
					conn.setReadTimeout(CONNECTION_TIMEOUT);
					LogUtil.d("::::: image url: open connection");
					is = conn.getInputStream();
					LogUtil.d("::::: image url: open inputstream");
					Bitmap bitmap = BitmapFactory.decodeStream(is);
					if (bitmap != null) {
						bitmapDrawable = createExpectedDrawable(bitmap);
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}finally
				{
					if(is != null)
					{
						try {
							is.close();
						} catch (IOException e) {
						}
					}
				}
			}
			return bitmapDrawable;
		}

		/**
		 * Scales to exactly 64x64 whatever the aspect ratio, e.g. 200x100 is stretched to 64x64,
		 * using filtering.
		 */
		private BitmapDrawable createExpectedDrawable(
				final Bitmap bitmap) {
			if (bitmap == null) {
				return null;
			}
			Bitmap newMap = Bitmap.createScaledBitmap(bitmap, EXPECTED_IMAGE_SIZE,
					EXPECTED_IMAGE_SIZE, true);
			LogUtil.d("::::create expected bitmap ::"+newMap.getWidth()+":"+newMap.getHeight());
			return new BitmapDrawable(newMap);
		}

		/**
		 * Set before a footer-triggered query; the worker clears it again when the queue drains.
		 */
		public void setLoading() {
			mIsLoading = true;
			notifyDataSetChanged();
		}

		class ViewHolder {
			ImageView imageView;
			TextView product;
			TextView authorName;
			TextView price;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
		// The footer is the last position, count - 1; smaller positions index the product lists.
		if(position+1 != mAdapter.getCount()){
			ProductInfo info = mAdapter.getProductInfo(position);
			Bitmap bitmap = mAdapter.getProductImage(position);
			DigmobiService.startSearch(SearchingActivity.this, info.title, info.link, info.image, mKeywords, "");
			ProductDetailedInfoActivity.startProductDetailedInfoActivity(SearchingActivity.this, info, bitmap);
			
		}else{
			// Shows "loading" on the footer and asks for the next page, which comes back through
			// onQueryComplete.
			if(!mIsNoMoreProducts){
				mAdapter.setLoading();
				mHelper.query();
			}
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	@Override
	public void onDismissScreen(Ad ad) {
		// Ad loading is stopped when the ad screen is dismissed.
		mAdView.stopLoading();
		LogUtil.d("::::::searching activity:on onDismissScreen ad :"+(ad == null ? "null" : ad.toString()));
	}
	@Override
	public void onFailedToReceiveAd(Ad ad, ErrorCode errorCode) {
		LogUtil.d("::::::searching activity:on onFailedToReceiveAd ad :"+(ad == null ? "null" : ad.toString()));
	}
	@Override
	public void onLeaveApplication(Ad ad) {
		LogUtil.d("::::::searching activity:on onLeaveApplication ad :"+(ad == null ? "null" : ad.toString()));
	}
	@Override
	public void onPresentScreen(Ad ad) {
		LogUtil.d("::::::searching activity:on onPresentScreen ad :"+(ad == null ? "null" : ad.toString()));
	}
	@Override
	public void onReceiveAd(Ad ad) {
		LogUtil.d("::::::searching activity:on receive ad :"+(ad == null ? "null" : ad.toString()));
	}
}
