/*
 * Binds each cursor row to an inflated layout by filling TextViews, with three parallel arrays
 * saying which column feeds which view id and how to render it. newView inflates the layout id
 * given at construction, and bindView walks the arrays index by index, choosing a read and format
 * step per type. For description and price entries, a row whose "key" column equals the
 * AppController's current product id shows the controller's values instead of the cursor's. Time
 * entries show "All Day" when an optional flag column holds 1.
 */
package com.privibex.vaporroom.app;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CompoundDataAdapter extends CursorAdapter {
	public  static final int TYPE_TEXT = 1;
	public  static final int TYPE_PRODUCT_DESCRIPTION = 3;
	public  static final int TYPE_PRODUCT_PRICE = 4;
	public  static final int TYPE_TIME = 5;
	public  static final int TYPE_DAY = 6;
	public  static final int TYPE_DATE = 7;

	/**
	 * Name of an integer flag column used only by TYPE_TIME entries; null turns the all-day check
	 * off.
	 */
	private  String mAllDayField=null;
	/**
	 * Entry i picks how column mFrom[i] is rendered into view id mTo[i]; bindView loops over
	 * mFrom.length, so mTo and mTypes need at least that many entries.
	 */
	private    int[] mTypes;
	private    int[] mTo;
	private    String[] mFrom;
	
	private  int  mLayoutId ;
	public static CompoundDataAdapter GetAdapter(Context context, int layout, Cursor c,
			String[]from, int[]to, int[] types,String allDayField ) {
		return new CompoundDataAdapter(context,layout,c,from,to,types,allDayField);
	}
	public CompoundDataAdapter(Context context,int layout, Cursor c,
			String[]from, int[]to, int[] types,String allDayField) {
		super(context, c);
		mLayoutId=layout;
		mFrom=from;
		mTo=to;
		mTypes=types;
		mAllDayField=allDayField;

	}

	/**
	 * Day, abbreviated month and four-digit year; dayFormat gives the short weekday name and
	 * timeFormat a 12-hour clock with an AM/PM marker, all in the default locale.
	 */
	public static  final DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
	public static  final DateFormat dayFormat = new SimpleDateFormat("EE");
	public static  final DateFormat timeFormat = new SimpleDateFormat("hh:mm a");

	@Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(mLayoutId, parent, false);
		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		AppController app = (AppController)context.getApplicationContext();
		for (int i=0;i<mFrom.length;i++){
			TextView myView =(TextView)view.findViewById(mTo[i]);
			// A type value not handled by the switch keeps this empty string, so its view is
			// cleared.
			String text="";
			long key;
			switch (mTypes[i]) {
			case TYPE_TEXT:
				text = cursor.getString(cursor.getColumnIndexOrThrow(mFrom[i]) );
				break;
			case TYPE_PRODUCT_DESCRIPTION:
				// The cursor must carry a column literally named "key"; getColumnIndexOrThrow
				// throws IllegalArgumentException otherwise.
				key = cursor.getLong(cursor.getColumnIndexOrThrow("key") );
				if (key == app.getProductId() ) {
					text = app.getProductDescription();
				} else {
					text = cursor.getString(cursor.getColumnIndexOrThrow(mFrom[i]) );
				}
				break;
			case TYPE_PRODUCT_PRICE:
				key = cursor.getLong(cursor.getColumnIndexOrThrow("key") );
				if (key == app.getProductId() ) {
					text = app.getProductPrice();
				} else {
					text = cursor.getString(cursor.getColumnIndexOrThrow(mFrom[i]) );
				}
				break;				
			case TYPE_DAY:
				// The column is read as milliseconds since the epoch.
				Date day = new Date( cursor.getLong(
					cursor.getColumnIndexOrThrow(mFrom[i]) ) );
				text = dayFormat.format(day);
				break;
			case TYPE_DATE:
				Date date = new Date( cursor.getLong(
					cursor.getColumnIndexOrThrow(mFrom[i]) ));
				text = dateFormat.format(date);
				break;
			case TYPE_TIME:
				Date time = null;
			 	boolean isAllDay =false;

				if (mAllDayField!=null){
					int val = cursor.getInt(
								cursor.getColumnIndexOrThrow(mAllDayField) );
					// Only the value 1 means all day; 0 or any other value falls through to
					// formatting the time column.
					if (val==1) isAllDay=true;
				}
				
				if (isAllDay){
					text = "All Day";
				} else {
					time = new Date( cursor.getLong(
						cursor.getColumnIndexOrThrow(mFrom[i]) ));
					text = timeFormat.format(time);
				}
				break;
			}
			myView.setText(text.trim());
		}
	}

}
