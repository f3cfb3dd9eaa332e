/*
 * Wraps a SpinnerAdapter and puts a header row at position 0, shifting every wrapped item down by
 * one, so position p above 0 maps to wrapped position p - 1. Observers, stable ids and emptiness
 * are delegated to the wrapped adapter. The header is inflated from layout resources and reported
 * as disabled, so it can't be picked from the list.
 */
package com.quavinia.touchlock.lite.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

public class HeaderSpinnerAdapter implements SpinnerAdapter, ListAdapter {
	protected SpinnerAdapter adapter;
	protected Context context;
	protected int headerResource;
	protected int dropDownHeaderResource;
	protected LayoutInflater inflater;

	public HeaderSpinnerAdapter(SpinnerAdapter adapter, int headerResource, Context context) {
		// -1 marks "no drop-down header", which getDropDownView turns into a blank View.
		this(adapter, headerResource, -1, context);
	}
	public HeaderSpinnerAdapter(SpinnerAdapter adapter, int headerResource, int dropDownHeaderResource, Context context) {
		this.adapter = adapter;
		this.context = context;
		this.headerResource = headerResource;
		this.dropDownHeaderResource = dropDownHeaderResource;
		inflater = LayoutInflater.from(context);
	}

	protected View createDropDownHeaderView(ViewGroup parent) {
		return inflater.inflate(dropDownHeaderResource, parent, false);
	}

	protected View createHeaderView(ViewGroup parent) {
		return inflater.inflate(headerResource, parent, false);
	}

	@Override public void registerDataSetObserver(DataSetObserver observer) {
		adapter.registerDataSetObserver(observer);
	}

	@Override public void unregisterDataSetObserver(DataSetObserver observer) {
		adapter.unregisterDataSetObserver(observer);
	}

	@Override public int getCount() {
		int count = adapter.getCount();
		// An empty wrapped adapter yields zero rows, so the header is never shown alone; three
		// wrapped items give four rows.
		if (count == 0) {
			return 0;
		} else {
			// include header
			return count + 1;
		}
	}

	@Override public Object getItem(int position) {
		//it could be nice to return the header here...
		return position == 0 ? null : adapter.getItem(position - 1);
	}

	@Override public long getItemId(int position) {
		// The header gets id -1, one below its position.
		return position >= 1 ? adapter.getItemId(position - 1) : position - 1;
	}

	@Override public final View getView(int position, View convertView, ViewGroup parent) {
		// A new header view is inflated on every call, and convertView is never passed on, so the
		// wrapped adapter always builds fresh views.
		return position == 0 ? createHeaderView(parent) : adapter.getView(position - 1, null, parent);
	}

	@Override public int getItemViewType(int position) {
		// Header and items share one view type.
		return 0;
	}

	@Override public int getViewTypeCount() {
		return 1;
	}

	@Override public boolean hasStableIds() {
		return adapter.hasStableIds();
	}

	@Override public boolean isEmpty() {
		return adapter.isEmpty();
	}

	@Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (position == 0) {
			return dropDownHeaderResource == -1 ? new View(context) : createDropDownHeaderView(parent);
		}
		return adapter.getDropDownView(position - 1, null, parent);
	}

	@Override public boolean areAllItemsEnabled() {
		return false;
	}

	@Override public boolean isEnabled(int position) {
		// disable the header item itself;
		return position != 0;
	}
}
