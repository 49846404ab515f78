/*
 * Shows a dialog listing the supported countries with a flag and a localized name for each, and
 * saves the tapped country's code to preferences before closing. COUNTRY_ARRAY fixes the row
 * order, while FLAG_MAP and NAME_MAP supply each row's drawable and string resources by code. The
 * adapter takes its row count from FLAG_MAP, so the array and both maps must hold the same set of
 * codes. The saved code is the one ProductQueryHelper sends as its country parameter.
 */
package cn.melrinex.android.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.melrinex.android.R;
import cn.melrinex.android.util.PrefStore;

import java.util.HashMap;

public class CountryDialog extends Dialog implements AdapterView.OnItemClickListener {
	
	/**
	 * Maps country code to flag drawable; its size is the adapter's row count, so every key must
	 * also appear in COUNTRY_ARRAY.
	 */
	public static final HashMap<String, Integer> FLAG_MAP = new HashMap<String, Integer>();
	public static final HashMap<String, Integer> NAME_MAP;
	
	private Context context;
	
	
	/**
	 * Row order of the list: adapter position n and the position in onItemClick both map to entry
	 * n.
	 */
	public static final String[] COUNTRY_ARRAY = {
		"AR", "AU", "BR", "CN",
		"CO", "CZ", "FR", "DE",
		"ID", "IT", "JP", "KR",
		"MX", "NL", "NZ",
		"PT", "RU",
		"ES", "CH", "GB", "US"
	};
	
	static {
		FLAG_MAP.put("AR", R.drawable.flag_ar);
		FLAG_MAP.put("AU", R.drawable.flag_au);
		FLAG_MAP.put("BR", R.drawable.flag_br);
		FLAG_MAP.put("CH", R.drawable.flag_ch);
		FLAG_MAP.put("CO", R.drawable.flag_co);
		FLAG_MAP.put("CZ", R.drawable.flag_cz);
		FLAG_MAP.put("FR", R.drawable.flag_fr);
		FLAG_MAP.put("DE", R.drawable.flag_de);
		FLAG_MAP.put("ID", R.drawable.flag_id);
		FLAG_MAP.put("IT", R.drawable.flag_it);
		FLAG_MAP.put("JP", R.drawable.flag_jp);
		FLAG_MAP.put("KR", R.drawable.flag_kr);
		FLAG_MAP.put("MX", R.drawable.flag_mx);
		FLAG_MAP.put("NL", R.drawable.flag_nl);
		FLAG_MAP.put("NZ", R.drawable.flag_nz);
		FLAG_MAP.put("PT", R.drawable.flag_pt);
		FLAG_MAP.put("RU", R.drawable.flag_ru);
		FLAG_MAP.put("ES", R.drawable.flag_es);
		FLAG_MAP.put("CN", R.drawable.flag_cn);
		FLAG_MAP.put("GB", R.drawable.flag_gb);
		FLAG_MAP.put("US", R.drawable.flag_us);
		
		
		NAME_MAP = new HashMap<String, Integer>();
		NAME_MAP.put("AR", R.string.str_country_argentina);
		NAME_MAP.put("AU", R.string.str_country_australia);
		NAME_MAP.put("BR", R.string.str_country_brazil);
		NAME_MAP.put("CN", R.string.str_country_china);
		NAME_MAP.put("CO", R.string.str_country_colombia);
		NAME_MAP.put("CZ", R.string.str_country_czech_republic);
		NAME_MAP.put("FR", R.string.str_country_france);
		NAME_MAP.put("DE", R.string.str_country_german);
		NAME_MAP.put("ID", R.string.str_country_indonesia);
		NAME_MAP.put("IT", R.string.str_country_italy);
		NAME_MAP.put("JP", R.string.str_country_japan);
		NAME_MAP.put("KR", R.string.str_country_korea);
		NAME_MAP.put("MX", R.string.str_country_mexico);
		NAME_MAP.put("NL", R.string.str_country_netherlands);
		NAME_MAP.put("NZ", R.string.str_country_new_zealand);
		NAME_MAP.put("PT", R.string.str_country_portugal);
		NAME_MAP.put("RU", R.string.str_country_russian_federation);
		NAME_MAP.put("ES", R.string.str_country_spain);
		NAME_MAP.put("CH", R.string.str_country_switzerland);
		NAME_MAP.put("GB", R.string.str_country_united_kingdom);
		NAME_MAP.put("US", R.string.str_country_united_states);
		
	}

	/**
	 * Builds the list in code rather than from a layout and sizes the window against the display.
	 */
	public CountryDialog(Context context) {
		super(context);
		this.context = context;
		ListView listView = new ListView(context);
		listView.setDivider(context.getResources().getDrawable(R.drawable.bottom1));
		listView.setSelector(android.R.color.transparent);
		listView.setAdapter(new CountryAdapter());
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setOnItemClickListener(this);
		this.setContentView(listView);
		setTitle(R.string.str_country_select);
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		final Display disp = wm.getDefaultDisplay();
		WindowManager.LayoutParams params = getWindow().getAttributes();		
		// The window takes 80% of the display height and 95% of its width, for example 1024 px on
		// a 1280 px tall screen; it is slightly transparent and does not dim the screen behind it.
		params.height = (int) (disp.getHeight() * 0.8);
		params.width = (int) (disp.getWidth() * 0.95);
        params.alpha = 0.9f;
        params.dimAmount = 0.0f;
        getWindow().setAttributes(params);
        getWindow().setGravity(Gravity.CENTER);
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Nothing tells the opener which country was picked; callers read it back through
		// PrefStore.
		PrefStore.setCurrentCountry(context, COUNTRY_ARRAY[position]);
		dismiss();
	}
	
	class CountryAdapter extends BaseAdapter {
		
		

		@Override
		public int getCount() {
			// Must equal COUNTRY_ARRAY.length, or getView reads past the array.
			return FLAG_MAP.size();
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
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder viewHolder;
			if( view == null ) {
				 LayoutInflater inflater = (LayoutInflater)context.getSystemService
					      (Context.LAYOUT_INFLATER_SERVICE);
				 view= inflater.inflate(R.layout.list_item_1, null);
				 // The row layout's extra image is hidden but keeps its space, since INVISIBLE
				 // still takes part in layout.
				 view.findViewById(R.id.list_item_1_img).setVisibility(View.INVISIBLE);
				 viewHolder = new ViewHolder();
				 viewHolder.icon = (ImageView) view.findViewById(R.id.list_item_1_icon);
				 viewHolder.caption = (TextView) view.findViewById(R.id.list_item_1_caption);
				 viewHolder.caption.setTextColor(Color.parseColor("#FFFFFF"));
				 view.setBackgroundResource(R.drawable.selected_d);
				 view.setTag(viewHolder);
			}
			else {
				viewHolder = (ViewHolder) view.getTag();
			}
			String countryCode = COUNTRY_ARRAY[position];
			
			// A code missing from FLAG_MAP or NAME_MAP returns null, which fails when it is
			// unboxed to an int resource id.
			viewHolder.icon.setImageResource(FLAG_MAP.get(countryCode));
         	viewHolder.caption.setText(NAME_MAP.get(countryCode));
			return view;
		}
		
		class ViewHolder {
			ImageView icon;
			TextView caption;
		}
		
	}
	
	

}
