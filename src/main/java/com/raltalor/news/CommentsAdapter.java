/*
 * Adapts a list of comment maps to list rows; each row shows the message, plus a line that joins
 * the nick and the date, all read by fixed keys from the map at that position. The list is kept as
 * given, so each redraw reads the caller's current list.
 */
package com.raltalor.news;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class CommentsAdapter extends BaseAdapter {

	// Declare Variables
	private ArrayList<HashMap<String, String>> mList;
	private Activity mActivity;

	// Keys of each comment entry
	private static final String TAG_ID = "id";
	private static final String TAG_MESSAGE = "message";
	private static final String TAG_DATE = "date";
	private static final String TAG_NICK = "nick";

	/**
	 * The list is stored by reference and not copied; getCount and getView read it on every call.
	 */
	public CommentsAdapter(Activity activity, ArrayList<HashMap<String, String>> list) {
		super();
		mList = list;
		mActivity = activity;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Declare Variables
		TextView mensaje;
		TextView fecha;

		LayoutInflater inflater = mActivity.getLayoutInflater();
		View view;
		// Each call inflates a new row from comments_list_item; convertView is not reused.
		view = inflater.inflate(R.layout.comments_list_item, null);

		// Locate the TextViews in comments_list_item.xml
		mensaje = (TextView) view.findViewById(R.id.message);
		fecha = (TextView) view.findViewById(R.id.date);

		// Capture position and set to the TextViews
		mensaje.setText(mList.get(position).get(TAG_MESSAGE));
		// Example: nick "ana" and date "12/03" give "ana - 12/03"; a missing key shows as "null"
		// in the text.
		fecha.setText(mList.get(position).get(TAG_NICK) + " - " + mList.get(position).get(TAG_DATE));

		return view;
	}
}
