/*
 * Pager adapter that creates a fragment for each registered tab class and links a ViewPager to a
 * TabLayout. The constructor attaches itself to the pager and then binds the TabLayout to it.
 * addTab then records the class and title, adds a labelled tab to the TabLayout, and refreshes the
 * pager. The tab list holds pages in the order addTab is called, and the pager creates fragments
 * by class name on demand.
 */
package us.lanlelin.tabs;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;

public final class TabLayoutPagerAdapter extends FragmentStatePagerAdapter
		implements TabLayout.OnTabSelectedListener, ViewPager.OnPageChangeListener {

	private final Activity activity;
	private final ViewPager viewPager;
	private final ArrayList<TabItem> tabs = new ArrayList<TabItem>();
	TabLayout tabLayout;
	private final ArrayList<Object> fragmentCache = new ArrayList<Object>();

	static final class TabItem {
		private final Class<?> fragmentClass;
		private final int index;
		private final String title;

		TabItem(Class<?> fragmentClass, int index, String title) {
			this.fragmentClass = fragmentClass;
			this.index = index;
			this.title = title;
		}
	}

	public TabLayoutPagerAdapter(AppCompatActivity activity, ViewPager viewPager,
			TabLayout tabLayout) {
		super(activity.getSupportFragmentManager());
		this.activity = activity;
		this.viewPager = viewPager;
		// The adapter is set before setupWithViewPager, since the binding reads its tabs and
		// titles from the pager's adapter.
		this.viewPager.setAdapter(this);
		// Keeps two pages on each side of the current one alive.
		this.viewPager.setOffscreenPageLimit(2);
		this.tabLayout = tabLayout;
		this.tabLayout.setupWithViewPager(this.viewPager);
	}

	public final void addTab(Class<?> fragmentClass, int position, String title) {
		// The position argument is stored but not used; the page order comes from the order of
		// calls.
		TabItem tabItem = new TabItem(fragmentClass, position, title);
		tabs.add(tabItem);
		tabLayout.addTab(tabLayout.newTab().setText(title));
		notifyDataSetChanged();
	}

	@Override
	public final int getCount() {
		return tabs.size();
	}

	@Override
	public final Fragment getItem(int position) {
		TabItem tabItem = tabs.get(position);
		// Fragments are created by class name with no arguments, so each class needs a public
		// no-argument constructor.
		return Fragment.instantiate(activity, tabItem.fragmentClass.getName());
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
		// An out-of-range position falls back to the first title, so with two tabs, position 5
		// gives the title of tab 0; that needs at least one tab.
		return position < tabs.size() ? tabs.get(position).title : tabs.get(0).title;
	}

	@Override
	public final void onTabReselected(TabLayout.Tab tab) {

	}

	@Override
	public final void onTabSelected(TabLayout.Tab tab) {
	}

	@Override
	public final void onTabUnselected(TabLayout.Tab tab) {

	}
}
