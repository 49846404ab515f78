/*
 * Lists saved search keywords from a database cursor and reopens a search when a row is tapped.
 * The constructor inflates the list and sets its empty-view image, but the cursor and adapter are
 * created only in onResume, so the list stays empty until then. bindView tags each row with its
 * keyword and tags its image "input" or "scan", and onItemClick reads those tags back to build the
 * SearchingActivity intent. close releases the cursor and drops the adapter so the next onResume
 * rebuilds both.
 */
package cn.melrinex.android.view;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import cn.melrinex.android.MainApp;
import cn.melrinex.android.R;
import cn.melrinex.android.SearchingActivity;
import cn.melrinex.android.database.SearchTable;

public class SearchHistory implements DigMobiView, AdapterView.OnItemClickListener {
	private Context mContext;
	private Cursor mCursor;
	private SearchCursorAdapter mAdapter;
	private ListView listView;
	private View mView;
	private SQLiteDatabase mDb;
	
	@Override
	public View getView() {
		return mView;
	}

	@Override
	public void onResume() {
		if (mCursor != null) {
			// Requerying picks up rows added since the last pause, and setting the adapter again
			// makes the list redraw from the refreshed cursor.
			mCursor.requery();
			listView.setAdapter(mAdapter);
		} else {
			mCursor = SearchTable.queryAll(((MainApp)mContext.getApplicationContext()).getDataBase());
		}
		
		// A new adapter is built only on the first resume or after close cleared it; autoRequery
		// true lets it refresh when the cursor's content changes.
		if (mAdapter == null) {
			mAdapter = new SearchCursorAdapter(mContext, R.layout.search_history, mCursor, true);
			listView.setAdapter(mAdapter);
		}
	}

	@Override
	public void onPause() {
		
	}
	
	public static DigMobiView getInstance(Context context) {
		return new SearchHistory(context); 
	}
	
	private SearchHistory(Context context) {
		mContext = context;
		mView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.product_list_layout, null);
		listView = (ListView) mView.findViewById(R.id.product_listview);
	
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setSelector(android.R.color.transparent);
		listView.setDivider(context.getResources().getDrawable(R.drawable.bottom1));

		ImageView imageView = (ImageView) mView.findViewById(R.id.product_empty);
		imageView.setImageResource(R.drawable.search_history_icon);
		listView.setEmptyView(imageView);
		listView.setOnItemClickListener(this);
		mDb = ((MainApp)mContext.getApplicationContext()).getDataBase();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		// The keyword comes from the tag bindView stored under R.id.a1, not from the cursor
		// position.
		Object obj = v.getTag(R.id.a1);
		
		Intent intent = new Intent(mContext, SearchingActivity.class);
		intent.putExtra("keywords", obj.toString());
		
		ImageView view = (ImageView) v.findViewById(R.id.product_image);
		// The image tag written in bindView picks the search type: "input" maps to TYPE_INPUT and
		// anything else to TYPE_SCAN.
		if (view.getTag().toString().equals("input")) {
			intent.putExtra("type", SearchingActivity.TYPE_INPUT);
		} else {
			intent.putExtra("type", SearchingActivity.TYPE_SCAN);
		}
		
		mContext.startActivity(intent);
	}
	
	class SearchCursorAdapter extends ResourceCursorAdapter {

		public SearchCursorAdapter(Context context, int layout, Cursor c,
				boolean autoRequery) {
			super(context, layout, c, autoRequery);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Columns are read by index, with 1 as the keyword, 2 as the type and 3 as the time
			// text; column 0 is not read here.
			String keywords = cursor.getString(1);
			int type  = cursor.getInt(2);
			String timeString = cursor.getString(3);
			ImageView imageView = (ImageView) view.findViewById(R.id.product_image);
			TextView title = (TextView) view.findViewById(R.id.product_title);
			TextView time = (TextView) view.findViewById(R.id.product_time);
			time.setText(timeString);
			title.setText(keywords);
			if (type == SearchTable.TYPE_INPUT) {
				imageView.setImageResource(R.drawable.input_search);
				imageView.setTag("input");
			} else {
				imageView.setImageResource(R.drawable.scan_search);
				imageView.setTag("scan");
			}
			
			view.setTag(R.id.a1, keywords);
			view.setBackgroundResource(R.drawable.selected_d);
		}
	}
	
	@Override
	public void close() {
		// Clearing both fields sends a later onResume into the branch that queries afresh, instead
		// of requerying a closed cursor.
		if (mCursor != null && !mCursor.isClosed()) {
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
