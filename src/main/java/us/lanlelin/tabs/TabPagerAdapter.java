/*
 * Pager adapter that creates a fragment per registered class and drives a PagerSlidingTabStrip.
 * The constructor attaches itself to the pager, loads the tab titles from the spinner_list array
 * and styles the strip in white. addTab adds one page per call, in call order. Titles are indexed
 * by page position, so the array needs at least as many entries as there are tabs.
 */
package us.lanlelin.tabs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.astuetz.PagerSlidingTabStrip;

import java.util.ArrayList;

import us.renmeto.appbackup.R;

public final class TabPagerAdapter extends FragmentStatePagerAdapter
		implements ViewPager.OnPageChangeListener {

	private final Context context;
	private final ActionBar actionBar;
	private final ViewPager viewPager;
	private final ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();
	PagerSlidingTabStrip tabStrip;
	private final ArrayList<Object> fragmentCache = new ArrayList<Object>();
	private String[] tabTitles;

	static final class TabInfo {
		private final Class<?> fragmentClass;
		private final Bundle arguments;

		TabInfo(Class<?> fragmentClass) {
			this.fragmentClass = fragmentClass;
			// Always null, so every fragment is created without arguments.
			arguments = null;
		}
	}

	public TabPagerAdapter(AppCompatActivity activity, ViewPager pager,
			PagerSlidingTabStrip tabs) {
		super(activity.getSupportFragmentManager());
		context = activity;
		actionBar = activity.getSupportActionBar();
		viewPager = pager;
		// Set before the strip is bound, since setViewPager reads the pager's adapter.
		viewPager.setAdapter(this);
		viewPager.setOffscreenPageLimit(2);
		tabTitles = context.getResources().getStringArray(R.array.spinner_list);
		tabStrip = tabs;
		tabStrip.setTextColor(context.getResources().getColor(R.color.white));
		tabStrip.setIndicatorColorResource(R.color.white);
		tabStrip.setViewPager(viewPager);
		// The page listener goes on the strip, since it takes over listening to the pager.
		tabStrip.setOnPageChangeListener(this);
	}

	public final void addTab(Class<?> fragmentClass) {
		TabInfo info = new TabInfo(fragmentClass);
		tabs.add(info);
		notifyDataSetChanged();
	}

	@Override
	public final int getCount() {
		return tabs.size();
	}

	@Override
	public final Fragment getItem(int position) {
		TabInfo info = tabs.get(position);
		// Needs a public no-argument constructor in each fragment class.
		return Fragment.instantiate(context, info.fragmentClass.getName(), info.arguments);
	}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public final void onPageSelected(int position) {

	}

	@Override
	public final void onPageScrollStateChanged(int state) {

	}

	@Override
	public final CharSequence getPageTitle(int position) {
		// Titles come from the resource array and not from the classes, so the third tab shows
		// entry 2 of spinner_list.
		return tabTitles[position];
	}
}
