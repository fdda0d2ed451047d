/*
 * Feeds a list of Opcion items to the drawer list, rendering each one as a DrawerView.
 */
package com.raltalor.news;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class OpcionAdapter extends BaseAdapter {
	private ArrayList<Opcion> opcion;

	public OpcionAdapter(ArrayList<Opcion> opcion) {
		this.opcion = opcion;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {

		return opcion.size();
	}

	@Override
	public Object getItem(int position) {

		// position must be within the list, or ArrayList.get throws IndexOutOfBoundsException.
		return opcion.get(position);
	}

	@Override
	public long getItemId(int position) {

		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		DrawerView drawerView;
		// A recycled convertView is reused and refilled; the cast requires it to come from this
		// adapter.
		if (convertView == null) {
			drawerView = new DrawerView(parent.getContext());
		} else {
			drawerView = (DrawerView) convertView;
		}
		drawerView.setDrawer(opcion.get(position));
		return drawerView;
	}
}
