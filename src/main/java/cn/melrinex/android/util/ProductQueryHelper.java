/*
 * Runs a paged product search over HTTP on a background thread and hands the parsed results to a
 * listener. The constructor encodes the keywords once. query() starts a thread that executes
 * run(), which requests the server's nextLink when the previous page gave one and otherwise builds
 * a URL from stored preferences and the default locale. decode reads the paging fields, updates
 * nextLink, mStartIndex and noMoreProducts, and turns each item into a ProductInfo through
 * decodeProductInfo. ProductInfo is a Parcelable so results can be passed between components.
 */
package cn.melrinex.android.util;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.Time;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sun.misc.BASE64Encoder;

public class ProductQueryHelper implements Runnable {
	
	/**
	 * Sent as maxResults in every built URL, so a first-page request asks for up to 8 items.
	 */
	private static final int MAX_QUERY = 8;
	
	/**
	 * Both callbacks are invoked on the query thread started by query(), not on the UI thread, so
	 * receivers that touch views must post back to the main thread.
	 */
	public interface QueryListener {
		public void onQueryComplete(ArrayList<ProductInfo> list);
		public void onQueryFail();
	}
	
	/**
	 * Non-null while a query thread is considered running; query() starts a thread only when this
	 * is null, and run() clears it before reporting success.
	 */
	private Thread mQueryThread;
	private QueryListener mListener;
	private String mKeywords;
	private int mStartIndex;
	private Context mContext;
	private static final String URL = "https://shop-search.example/api/v1/queryproduct?";
	private static BASE64Encoder encoder = new BASE64Encoder();
	/**
	 * Set by decode once the reported total equals the index of the last item on the current page;
	 * nothing here resets it to false.
	 */
	public boolean noMoreProducts;
	/**
	 * Next page URL from the last response, or null when that response had none; when set, run()
	 * requests it as is instead of building a URL.
	 */
	private String nextLink;
	/**
	 * Keywords are UTF-8 encoded and then Base64 encoded; the encoder wraps long output with
	 * newlines, which are stripped so the value stays on one URL line, and the result is URL
	 * encoded so its plus, slash and equals signs reach the server unchanged.
	 */
	private ProductQueryHelper(Context context, String keyWords) {
        mContext = context.getApplicationContext();
        try {
			mKeywords = encoder.encode(keyWords.getBytes("UTF8"));
			mKeywords = URLEncoder.encode(mKeywords.replace("\n", ""), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        LogUtil.d("::::::::::::::::::::key words" + keyWords);
		// Result indexes count from 1.
		mStartIndex = 1;
	}
	
	public static ProductQueryHelper newProductQueryHelper(Context context, String keyWords) {
		return new ProductQueryHelper(context, keyWords);
	}
	
	/**
	 * Keywords must already be encoded. The country falls back to the default locale's country
	 * when no country is saved, for example before one is picked in CountryDialog.
	 */
	private String buildQueryString(String keywords, int startIndex ) {
		String country = PrefStore.getCurrentCountry(mContext);

		
		StringBuilder sb = new StringBuilder();
		Locale loc = Locale.getDefault();
        if( TextUtils.isEmpty(country))
        	sb.append(URL + "country=" + loc.getCountry());
        else
        	sb.append(URL + "country=" + country);
        
        sb.append("&AppClientId=" + PrefStore.getClientId(mContext));
        sb.append("&Longitude=" + PrefStore.getLongitude(mContext));
        sb.append("&Latitude=" + PrefStore.getLatitude(mContext));
        // A two-letter language gets the locale's country appended, so language en with country US
        // is sent as en_US; longer codes are sent unchanged.
        String lang = loc.getLanguage();
        if( lang.length() == 2 )
        	lang += "_" + loc.getCountry();
        sb.append("&Language=" + lang);
        sb.append("&UniversalTime=" + BuildTimeString.buildTime());
        sb.append("&maxResults=" + MAX_QUERY);
        sb.append("&thumbnails=64:64");
        sb.append("&q=" + keywords);
		return sb.toString();
	}

	@Override
	public void run() {
		String queryString;
        // Once a response has supplied a next link, paging follows the server's URL rather than a
        // locally built one.
        if( nextLink != null ) {
        	queryString = nextLink;
        }
        else {
        	queryString = buildQueryString(mKeywords, mStartIndex );
        }
		try {
			LogUtil.d(":::::::::::::::::::start query::::::::::::::::::::::::" + queryString);
			String result = queryString( queryString );
			ArrayList<ProductInfo> list = decode(result);
			LogUtil.d( ":::::::::::::::list size:" + list.size() );
			// Cleared before the callback so the listener can call query() again from inside
			// onQueryComplete.
			mQueryThread = null; 
			if( mListener != null ) 
				mListener.onQueryComplete(list);
			
		} catch (IOException e) {
			e.printStackTrace();
			if( mListener != null) 
			    mListener.onQueryFail();
		} catch (JSONException e) {
			e.printStackTrace();
			if( mListener != null )
			    mListener.onQueryFail();
		}
		LogUtil.d("::::::::::::::query product string:" + queryString);
	}
	
	/**
	 * A missing nextLink makes getString throw, which resets nextLink to null so the next run
	 * builds a fresh URL.
	 */
	private ArrayList<ProductInfo> decode(String jsonString) throws JSONException {
		JSONObject json = new JSONObject(jsonString);
		try {
		    nextLink = json.getString("nextLink");
		    LogUtil.d(  "::::::::::::::nextLink:" + nextLink);
		}
		catch( Exception e ) {
			nextLink = null;
		}
		ArrayList<ProductInfo> list = new ArrayList<ProductInfo>();
		// A zero total returns an empty list before currentItemCount and startIndex are read, so
		// those fields are not required in that case.
		if( json.has("totalItems") && json.getInt("totalItems") == 0 ) {
			return list;
		}
		int currentItemCount = json.getInt("currentItemCount");
		int startIndex = json.getInt("startIndex");
		// Example: startIndex 1 and currentItemCount 8 set mStartIndex to 9; a count of 0 leaves
		// it unchanged and returns an empty list.
		if( currentItemCount != 0 ) {
			mStartIndex = startIndex + currentItemCount;
		}
		else 
			return list;
		JSONArray array = json.getJSONArray("items");
		for( int i = 0; i < array.length(); i++) {
			JSONObject obj = (JSONObject) array.get(i);
			ProductInfo info = decodeProductInfo( obj );
			// Items that fail to decode come back null and are dropped, so the list can be shorter
			// than currentItemCount.
			if( info != null ) {
				list.add(info);
				LogUtil.d(":::::::get json obj:" + info.toString());
			}
		}
		if( json.has("totalItems")) {
			int totalItems = json.getInt("totalItems");
			// Last-page check: startIndex 17 with 4 items covers items 17 to 20, so a totalItems
			// of 20 sets noMoreProducts.
			if( totalItems == currentItemCount + startIndex - 1) {
				noMoreProducts = true;
			}
		}
		return list;
	}
	
	/**
	 * Flat value object for one search result; fields not present in the response stay null.
	 */
	public static class ProductInfo implements Parcelable {
		public String title;
		public String description;
		public String condition;
		public String image;
		public String link;
		public String inventoriesChannel;
		public String inventoriesPrice;
		public String inventoriesCurrency;
		
		public String googleId;
		public String author;
		/**
		 * Set by decodeProductInfo to the device's current time in RFC 3339 form, not to a value
		 * from the server.
		 */
		public String time;
		public String gtin;
		
		public ProductInfo() {
			
		}
		
		@Override
		public String toString() {
			// Includes only the first five fields.
			return "title:" + title + "\ndescription:"+ description + "\ncondition" + condition + "\nimage" + image + "\nlink" + link;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(title);
			dest.writeString(description);
			dest.writeString(condition);
			dest.writeString(image);
			dest.writeString(link);
			dest.writeString(inventoriesChannel);
			dest.writeString(inventoriesPrice);
			dest.writeString(inventoriesCurrency);
			dest.writeString(googleId);
			dest.writeString(author);
			dest.writeString(time);
			dest.writeString(gtin);
		}
		
		public static final Parcelable.Creator<ProductInfo> CREATOR
                = new Parcelable.Creator<ProductInfo>() {
            public ProductInfo createFromParcel(Parcel in) {
                return new ProductInfo(in);
            }

            public ProductInfo[] newArray(int size) {
                return new ProductInfo[size];
            }
        };
        
        private ProductInfo(Parcel in ) {
        	title = in.readString();
        	description = in.readString();
        	condition = in.readString();
        	image = in.readString();
        	link = in.readString();
        	inventoriesChannel = in.readString();
        	inventoriesPrice = in.readString();
        	inventoriesCurrency = in.readString();
        	googleId = in.readString();
        	author = in.readString();
        	time = in.readString();
        	gtin = in.readString();
        }
	}
	
	/**
	 * Any missing required key (googleId, author, title, description, condition, images, link,
	 * inventories) raises JSONException and yields null, which decode skips.
	 */
	private ProductInfo decodeProductInfo(JSONObject obj) {
		ProductInfo info = new ProductInfo();
		try {
			JSONObject product = obj.getJSONObject("product");
			info.googleId = product.getString("googleId");
			JSONObject author = product.getJSONObject("author");
			if( author != null ) {
			    info.author = author.getString("name");
			}
			Time t = new Time();
			t.set(System.currentTimeMillis());
			info.time = t.format3339(false);
			info.title = product.getString("title");
			
			// gtin is optional and becomes an empty string when absent.
			if( product.has("gtin")) {
				info.gtin = product.getString("gtin");
			}
			else {
				info.gtin = "";
			}
			info.description = product.getString("description");
			info.condition = product.getString("condition");
			JSONArray imageArray = product.getJSONArray("images");
			// Only the first image and the first inventory entry are kept; an empty array leaves
			// the image or price fields null.
			if( imageArray.length() > 0 ) {
			    JSONObject imageObj = (JSONObject) imageArray.get(0);
			    info.image = imageObj.getString("link");
			}
			info.link = product.getString("link");
			JSONArray inventories = (JSONArray) product.get("inventories");
			if( inventories.length() > 0 ) {
				JSONObject inventory = (JSONObject) inventories.get(0);
				info.inventoriesChannel = inventory.getString("channel");
				info.inventoriesCurrency = inventory.getString("currency");
				info.inventoriesPrice = inventory.getString("price");
			}
			return info;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Reads the whole response body as one string with line breaks dropped; the connect and read
	 * timeouts are 10 seconds each. The stream and connection are closed even when reading fails.
	 */
	private String queryString( String queryUrl ) throws IOException {
		URL url = new URL(queryUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        try {
            InputStream in = conn.getInputStream();

            // InputStreamReader without a charset decodes the body with the platform default
            // charset.
            BufferedReader bin = new BufferedReader(new InputStreamReader(in));
            StringBuilder sb = new StringBuilder();

            try {
                String s = bin.readLine();
                while (s != null) {
                    sb.append(s);
                    s = bin.readLine();
                }
            } finally {
                bin.close();
            }

            return sb.toString();
        } finally {
            conn.disconnect();
        }
	}
	
	/**
	 * Each call after a success fetches the next page, because decode has already updated nextLink
	 * and mStartIndex.
	 */
	public void query() {
        if( mQueryThread == null ) {
        	mQueryThread = new Thread(this);
        	mQueryThread.start();
        }
	}
	
	public void setListener(QueryListener listener) {
		mListener = listener;
	}
}
