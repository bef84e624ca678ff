/*
 * Backs the main grid with ready-made views. getView returns the stored view for a position and
 * ignores convertView, so views are not recycled. Every read and change of the list locks on the
 * adapter, which keeps counts and lookups consistent with additions and removals.
 */
package com.tv.zhuangjibibei.screen;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * 主界面列表适配器
 * 
 */
public class ListAdaptor extends BaseAdapter {

	/**
	 * Created on the first addItem. Until then it is null, so getCount reports zero and both
	 * lookups return null.
	 */
	private ArrayList<View> items;

	@Override
	public int getCount() {
		synchronized (this) {
			return items == null ? 0 : items.size();
		}
	}

	@Override
	public Object getItem(int position) {
		synchronized (this) {
			return items != null && position >= 0 && position < items.size() ? items
					.get(position) : null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		synchronized (this) {
			return items != null && position >= 0 && position < items.size() ? items
					.get(position) : null;
		}
	}

	public void remove(View view) {
		synchronized (this) {
			if (items != null) {
				items.remove(view);
			}
		}
	}

	public void addItem(View v) {
		synchronized (this) {
			if (items == null) {
				items = new ArrayList<View>();
			}
			items.add(v);
		}
	}
}
