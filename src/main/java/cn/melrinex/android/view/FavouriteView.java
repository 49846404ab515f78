/*
 * Lists saved favourites from the database through a cursor adapter. Tapping a row reloads the
 * full product from FavouriteTable by its row id and opens the detail screen with the row's
 * already decoded bitmap. The first onResume opens the cursor and builds the adapter, later
 * resumes requery it, and close releases the cursor so the next resume starts fresh.
 */
package cn.melrinex.android.view;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import cn.melrinex.android.MainApp;
import cn.melrinex.android.ProductDetailedInfoActivity;
import cn.melrinex.android.R;
import cn.melrinex.android.database.FavouriteTable;
import cn.melrinex.android.util.ProductQueryHelper;

public class FavouriteView implements DigMobiView, AdapterView.OnItemClickListener {
	private Context mContext;
	private FavouriteCursorAdapter mAdapter;
	private View mView;
	private Cursor mCursor;
	private ListView listView;
	private SQLiteDatabase mDb;
	
	public FavouriteView( Context context) {
		mContext = context;
		LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mView = inflate.inflate(R.layout.product_list_layout, null); 
		listView = (ListView) mView.findViewById(R.id.product_listview);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setSelector(android.R.color.transparent);
		listView.setDivider(context.getResources().getDrawable(R.drawable.bottom1));
		ImageView image = (ImageView) mView.findViewById(R.id.product_empty);
		image.setImageResource(R.drawable.bookmark_icon);
		listView.setEmptyView(image);
		listView.setOnItemClickListener(this);
		// Database handle kept for the lookup in onItemClick.
		mDb = ((MainApp)mContext.getApplicationContext()).getDataBase();
	}

	@Override
	public View getView() {
		return mView;
	}
	@Override
	public void onResume() {
		// Later resumes refresh the existing cursor and reattach the adapter.
		if( mCursor != null ) {
			mCursor.requery();
			listView.setAdapter(mAdapter);
		}
		else 
		    mCursor = FavouriteTable.queryAll( ((MainApp)mContext.getApplicationContext()).getDataBase());
		if( mAdapter == null ) {
		    mAdapter = new FavouriteCursorAdapter(mContext, R.layout.product_list_item1, mCursor, true);
        
		    listView.setAdapter(mAdapter);
		}
	}
	
	public static DigMobiView getInstance( Context context ) {
		return new FavouriteView(context);
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		// bindView stored the row id and the decoded bitmap on the row view under these tag keys.
		Long itemId = (Long) view.getTag(R.id.a1);
		Bitmap bitmap = (Bitmap) view.getTag(R.id.a2);
		ProductQueryHelper.ProductInfo info = FavouriteTable.getInfo(mDb, itemId.intValue());
		ProductDetailedInfoActivity.startProductDetailedInfoActivity(mContext, info, bitmap);
		
	}
	
	class FavouriteCursorAdapter extends ResourceCursorAdapter {
		

		public FavouriteCursorAdapter(Context context, int layout, Cursor c,
				boolean autoRequery) {
			super(context, layout, c, autoRequery);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
				// Column positions follow the result of FavouriteTable.queryAll: 0 row id, 1
				// title, 3 and 4 price parts, 5 seller name, 6 image bytes; the image column must
				// be non-null because its length is read.
				byte[] image = cursor.getBlob(6);
				long id = cursor.getLong(0);
				view.setBackgroundResource(R.drawable.selected_d);
				String title = cursor.getString(1);
				ImageView imageView = (ImageView)view.findViewById(R.id.product_image);
				TextView titleText = (TextView)view.findViewById(R.id.product_title);
				
				titleText.setText(title);
				Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
				imageView.setImageBitmap(bitmap);
				view.setTag(R.id.a1, Long.valueOf(id));
				// The bitmap is kept on the row so a tap can pass it on without decoding it again.
				view.setTag(R.id.a2, bitmap);
				TextView authorName = (TextView) view.findViewById(R.id.author_name);
				TextView price = (TextView) view.findViewById(R.id.price);
				authorName.setText(context.getString(R.string.str_seller) + " " + cursor.getString(5));
				// Shows columns 3 and 4 joined by a space.
				price.setText(cursor.getString(3) + " " +cursor.getString(4));
		}
		
	}

	@Override
	public void onPause() {
		
	}

	@Override
	public void close() {
		// Dropping the adapter as well makes the next onResume query and rebuild everything from
		// scratch.
		if( mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
			mCursor = null;
			mAdapter = null;
		}
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}
}
