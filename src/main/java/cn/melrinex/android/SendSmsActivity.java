/*
 * Composes an SMS to one or more recipients and hands it off for sending. Recipients come from two
 * places: rows ticked in the contact list, whose numbers are kept in mPhoneMap, and the number
 * typed into the auto-complete field. That field can also be filled from the system phone picker
 * by tapping its right-hand icon. Every edit to either field and every tick runs
 * checkSendButtonState, which enables Send only while there is a recipient and the weighted
 * message length stays under 100. A background task loads all stored phone numbers as dropdown
 * suggestions for the number field.
 */
package cn.melrinex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class SendSmsActivity extends Activity implements TextWatcher, OnClickListener, OnItemClickListener {
	/**
	 * Budget for the message in weighted units: characters below 0x100 count 1, all others count
	 * 2.
	 */
	private static final int MAX_SMS_NO = 100;
	private AutoCompleteTextView mPhoneNumber;
	private EditText mMessageContent;
	private Button mSendButton;
	
	private ContactsAdapter mAdapter;
	private ListView mListView;
	
	private String mLink;
	
	/**
	 * Selected contacts, keyed by the phone row _ID that bindView stores as each row's tag, mapped
	 * to the number shown in that row.
	 */
	private HashMap<Long, String> mPhoneMap = new HashMap<Long, String>();
	
	/**
	 * Reads every phone number from the contacts provider off the UI thread, then, back on the UI
	 * thread, installs them as the number field's dropdown suggestions unless the activity is
	 * already finishing.
	 */
	private class LoadPhoneTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object... params) {
			Cursor c;
			c = getContentResolver().query(
					CommonDataKinds.Phone.CONTENT_URI,
					new String[] {CommonDataKinds.Phone.NUMBER}, null, null, null);
			
			ArrayList<String> data = new ArrayList<String>();
			while (c.moveToNext())
				data.add(c.getString(0));
			c.close();
			return data;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			
			if (isFinishing()) {
				return ;
			}
			
			ArrayList<String> data = (ArrayList<String>) result;
			String [] array = new String[data.size()];
			data.toArray(array);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					SendSmsActivity.this, 
					android.R.layout.simple_dropdown_item_1line, 
					array);
			mPhoneNumber.setAdapter(adapter);
		}
		
	}
	
	/**
	 * Passes a touch to onDrawableTouch only when it lands on the right-hand compound drawable,
	 * widened by fuzz pixels on each side; the drawable is captured once in the constructor, so
	 * one set later is not seen.
	 */
	public abstract class RightDrawableOnTouchListener implements OnTouchListener {
	    Drawable drawable;
	    private int fuzz = 10;

	    public RightDrawableOnTouchListener(TextView view) {
	        super();
	        final Drawable[] drawables = view.getCompoundDrawables();
	        // getCompoundDrawables returns left, top, right and bottom, so index 2 is the
	        // right-hand icon; if it is null, no touch ever matches.
	        if (drawables != null && drawables.length == 4)
	            this.drawable = drawables[2];
	    }

	    /* (non-Javadoc)
	     * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
	     */
	    @Override
	    public boolean onTouch(final View v, final MotionEvent event) {
	        if (event.getAction() == MotionEvent.ACTION_DOWN && drawable != null) {
	            // The touch is in the view's own coordinates, so it is measured from its width.
	            final int x = (int) event.getX();
	            final int y = (int) event.getY();
	            final Rect bounds = drawable.getBounds();

	            // Example: width 300, drawable 40 wide, paddingRight 10 and fuzz 10 give a hit for
	            // x from 250 to 300; anything else falls through to false, so the field keeps its
	            // normal editing.
	            if (x >= (v.getWidth() - bounds.width() - fuzz)
	                    && x <= (v.getWidth() - v.getPaddingRight() + fuzz)
	                    && y >= (v.getPaddingTop() - fuzz)
	                    && y <= ((v.getHeight() - v.getPaddingBottom()) + fuzz)) {

	                return onDrawableTouch(event);

	            }

	        }
	        return false;
	    }

	    public abstract boolean onDrawableTouch(final MotionEvent event);

	}
	
	/**
	 * Request code that ties the picker launch in onCreate to its result in onActivityResult.
	 */
	public final int REQUEST_TEXT = 0;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_sms);
        
        findViewById(R.id.bb_back).setBackgroundResource(R.drawable.bb1);
        
        mPhoneNumber = (AutoCompleteTextView) findViewById(R.id.phone_number);
        mPhoneNumber.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Typing a number can enable or disable Send, since a 5 to 14 digit entry counts
				// as a recipient.
				checkSendButtonState();
			}
        	
        });
        mPhoneNumber.setOnTouchListener(new RightDrawableOnTouchListener(mPhoneNumber) {
			@Override
			public boolean onDrawableTouch(MotionEvent event) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_GET_CONTENT);
				intent.setType("vnd.android.cursor.item/phone");
				// The chosen phone comes back through onActivityResult with this request code;
				// returning true consumes the touch so the field itself does not handle it.
				startActivityForResult(intent, REQUEST_TEXT);
				return true;
			}
        });
        mSendButton = (Button) findViewById(R.id.send);
        mSendButton.setOnClickListener(this);
        
        String defaultText = getIntent().getStringExtra("message");
        mLink = getIntent().getStringExtra("link");
        
        // mLeftWords must be set before setText below, because setText fires afterTextChanged,
        // which writes the remaining count and checks the Send button.
        mLeftWords = (TextView) findViewById(R.id.send_sms_left);

        mMessageContent = (EditText) findViewById(R.id.message_content);
        mMessageContent.addTextChangedListener(this);
        // Fills the message with the caller's text; the afterTextChanged call this triggers sets
        // the counter and the initial Send state.
        mMessageContent.setText(defaultText);
        
        mListView = (ListView) findViewById(R.id.contact_list);
        mListView.setCacheColorHint(Color.TRANSPARENT);
        mListView.setDivider(getResources().getDrawable(R.drawable.bottom1));
        mListView.setOnItemClickListener(this);
        
		mListView.setDivider(getResources().getDrawable(R.drawable.bottom1));
		mListView.setFadingEdgeLength(0);
		mListView.setVerticalScrollBarEnabled(true); 

		Cursor c;
		// Column order _ID, DISPLAY_NAME, NUMBER is what bindView reads at indexes 0, 1 and 2.
		c = getContentResolver().query(
				CommonDataKinds.Phone.CONTENT_URI,
				new String[] {
						CommonDataKinds.Phone._ID,
						CommonDataKinds.Phone.DISPLAY_NAME,
						CommonDataKinds.Phone.NUMBER
				},
				null, null, null);
		// Hands the cursor's lifecycle to the activity, so it is not closed here.
		startManagingCursor(c);

		mAdapter = new ContactsAdapter(this, R.layout.setting_item, c);
		mListView.setAdapter(mAdapter);
		
		new LoadPhoneTask().execute();
    }
    
    /**
     * Binds one contact phone row per list item and redraws its tick from mPhoneMap, so a recycled
     * row always matches the current selection.
     */
    class ContactsAdapter extends ResourceCursorAdapter {

		public ContactsAdapter(Context context, int layout, Cursor cursor) {
			// false turns off automatic requery of the cursor.
			super(context, layout, cursor, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			long id = cursor.getLong(0);
			view.setTag(Long.valueOf(id));
			ImageView imageView = (ImageView) view.findViewById(R.id.setting_image);
			if (mPhoneMap.containsKey(id)) {
				imageView.setImageResource(R.drawable.yes);
			} else {
				imageView.setImageResource(R.drawable.no);
			}
			view.setBackgroundColor(Color.parseColor("#80000000"));
			
			TextView textView = (TextView) view.findViewById(R.id.setting_title);
			textView.setText(cursor.getString(1));
			
			textView = (TextView) view.findViewById(R.id.setting_detail);
			textView.setVisibility(View.VISIBLE);
			textView.setText(cursor.getString(2));
		}
    	
    }
    
    private TextView mLeftWords;
    
    /**
     * Recounts the whole message on every edit, weighting characters below 0x100 as 1 and others
     * as 2; for example 40 Latin letters plus 10 CJK characters weigh 60, leaving 40.
     */
    public void afterTextChanged(Editable s) {
    	int charLeft;
    	int length = 0;
    	String str = mMessageContent.getText().toString();
    	char[] data = str.toCharArray();
    	for (int i = 0; i < data.length; i++) {
    		if (data[i] < 0x100)
    			length += 1;
    		else
    			length += 2;
    	}
		// At zero or below the counter switches to the over-limit hint; str_characters_left
		// carries the placeholder _1 that receives the count.
		charLeft = MAX_SMS_NO - length;
		if (charLeft > 0) {
			String format = getResources().getString(R.string.str_characters_left);
			mLeftWords.setText(format.replace("_1", String.valueOf(charLeft)));
		} else {
			mLeftWords.setText(R.string.str_sms_exceed_hint);
		}
		
		checkSendButtonState();
	}
	
    /**
     * Send is enabled only when at least one contact is ticked or the typed text is a valid
     * number, and the weighted length is under MAX_SMS_NO; a message weighing exactly 100 leaves 0
     * and disables it.
     */
    private void checkSendButtonState() {
    	if (mPhoneMap.size() != 0 || isValidPhoneNumber(mPhoneNumber.getText().toString())){
			int charLeft = 0;
			int length = 0;
			String str = mMessageContent.getText().toString();
			char[] data = str.toCharArray();
			for (int i = 0; i < data.length; i++) {
				if (data[i] < 0x100)
					length += 1;
				else
					length += 2;
			}
			charLeft = MAX_SMS_NO - length;
			
			if (charLeft > 0) {
				mSendButton.setEnabled(true);
			} else {
				mSendButton.setEnabled(false);
			}
		} else
			mSendButton.setEnabled(false);
	}
    
    /**
     * Accepts 5 to 14 characters, all of them digits; an empty string fails on length.
     */
    private boolean isValidPhoneNumber(String text) {
    	int length = text.length();
    	if (TextUtils.isDigitsOnly(text) && length >= 5 && length < 15)
    		return true;
    	return false;
    }
	
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Builds the recipient list from the ticked numbers in HashMap iteration order, plus the typed
	 * text when it has 5 or more characters, sends it through DigmobiService with the message and
	 * the link extra, then closes the screen.
	 */
	public void onClick(View v) {
		String []to;
		Collection<String> phoneNumbers = mPhoneMap.values();
		String phoneNumber = mPhoneNumber.getText().toString();
		if (phoneNumber.length() < 5) {
			to = new String[phoneNumbers.size()];
			phoneNumbers.toArray(to);
		} else {
			// The array is one slot larger than the map, so toArray fills the first slots and the
			// last one is written afterwards with the typed number.
			to = new String[phoneNumbers.size() + 1];
			phoneNumbers.toArray(to);
			to[to.length - 1] = phoneNumber;
		}
		
		DigmobiService.sendSms(this, mMessageContent.getText().toString(), to, mLink);
		((MainApp)getApplication()).sendingSms();
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Cursor c = null;
		try {
			// The picked phone's number goes into the number field; any exception here is
			// swallowed.
			if (requestCode == REQUEST_TEXT) {
		        if(data != null) {
		            Uri result = data.getData();
		            c = getContentResolver().query(result, null, null, null, null);
		        }
		        if (c != null) {
		        	c.moveToFirst();
		            for (int i = 0; i < c.getColumnCount(); i++) {
		            	c.getColumnName(i);
		            	c.getString(i);
		            }
		            // The picked row is read by column name, so the provider's column order does
		            // not matter.
		            mPhoneNumber.setText(c.getString(c.getColumnIndex(CommonDataKinds.Phone.NUMBER)));
		        }
		        c.close();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Toggles the tapped contact: removes it if present, otherwise stores it; the key is the tag
	 * set in bindView, so it matches the keys already in the map.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Long phoneId = (Long) view.getTag();
		ImageView imageView = (ImageView) view.findViewById(R.id.setting_image);
		if (mPhoneMap.containsKey(phoneId)) {
			mPhoneMap.remove(phoneId);
			imageView.setImageResource(R.drawable.no);
		} else {
			TextView textview = (TextView) view.findViewById(R.id.setting_detail);
			// The number is taken from the row's detail text view rather than from the cursor.
			mPhoneMap.put(phoneId, textview.getText().toString());
			imageView.setImageResource(R.drawable.yes);
		}
		checkSendButtonState();
	}
}
