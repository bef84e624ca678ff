/*
 * Keeps every page view for the adapter's lifetime. instantiateItem attaches the stored view and
 * returns it as its own key, destroyItem only detaches it, and isViewFromObject compares by
 * identity.
 */
package com.dalsaria.flames.ui.base.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter over a list of ready-made page views.
 */
public class BaseViewPagerAdapter extends PagerAdapter {

    private List<View> views = new ArrayList<>();

    public BaseViewPagerAdapter() {
    }

    /**
     * Once the adapter is attached to a pager, call notifyDataSetChanged after adding so the pager
     * sees the new count.
     */
    public void addView(View view) {
        views.add(view);
    }

    public View getItem(int position) {
        return views.get(position);
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = views.get(position);
        // ViewGroup.addView throws if the view still has another parent.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
