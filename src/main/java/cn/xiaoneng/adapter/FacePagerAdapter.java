/*
 * Serves a fixed list of page views to a ViewPager, adding and removing each view by position and
 * using the view itself as the page key.
 */
package cn.xiaoneng.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class FacePagerAdapter extends PagerAdapter {

	List<View> mData = new ArrayList<View>();

	public FacePagerAdapter(List<View> data) {
		// The list reference is kept as passed, so later changes to the caller's list change the
		// pages.
		mData = data;
	}

	@Override
	public Object instantiateItem(View container, int position) {
		((ViewPager) container).addView(mData.get(position));
		// The returned view is the key that isViewFromObject compares by identity.
		return mData.get(position);
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView(mData.get(position));
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

}
