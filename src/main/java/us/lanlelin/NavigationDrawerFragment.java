/*
 * Builds the drawer's list view in code and sends each tapped row's position to the host activity.
 * onCreateView makes a ListView whose background follows MainActivity.isDarkTheme, fills it
 * through DrawerListAdapter from the drawer_titles array and ICONS, and makes this fragment its
 * click listener. The host must call setUp once the DrawerLayout exists. Only after that does a
 * tap also close the drawer, and only then does the home button open or close it. Until then
 * drawerLayout and drawerToggle stay null, which is why both handlers check them.
 */
package us.lanlelin;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import us.lanlelin.tabs.DrawerListAdapter;
import us.renmeto.appbackup.MainActivity;
import us.renmeto.appbackup.R;

/**
 * The drawer's list. A tapped row closes the drawer and is passed to the host activity, which
 * must implement NavigationDrawerCallbacks.
 */
public final class NavigationDrawerFragment extends Fragment implements AdapterView.OnItemClickListener {

	/**
	 * The position is the row's index in drawer_titles, counted from 0, as the adapter is built
	 * straight from that array.
	 */
	public interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position);
	}

	/** One icon for each row of drawer_titles. */
	private static final int[] ICONS = { R.drawable.ic_launcher, android.R.drawable.ic_menu_upload,
			android.R.drawable.ic_menu_close_clear_cancel, android.R.drawable.ic_menu_share,
			android.R.drawable.ic_menu_preferences, android.R.drawable.ic_menu_more,
			android.R.drawable.ic_dialog_email };

	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the fragment's onOptionsItemSelected is never called, so the toggle would
		// never see the home button.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView list = new ListView(getActivity());
		list.setBackgroundResource(MainActivity.isDarkTheme() ? R.drawable.black_background
				: R.drawable.white_background);
		list.setAdapter(new DrawerListAdapter(getActivity(),
				getResources().getStringArray(R.array.drawer_titles), ICONS));
		list.setOnItemClickListener(this);
		return list;
	}

	/** Lets the action bar's home button open and close the drawer. */
	public final void setUp(DrawerLayout drawerLayout) {
		this.drawerLayout = drawerLayout;
		// Both description strings are app_name; they are the accessibility texts for the drawer's
		// open and closed states.
		drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, R.string.app_name,
				R.string.app_name);
		drawerLayout.addDrawerListener(drawerToggle);
		// Makes the home indicator match whether the drawer is open right now.
		drawerToggle.syncState();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The drawer closes before the host is told; the cast below throws ClassCastException if
		// the host does not implement NavigationDrawerCallbacks.
		if (drawerLayout != null) {
			// START is the leading edge, which is left in left-to-right layouts.
			drawerLayout.closeDrawer(GravityCompat.START);
		}
		((NavigationDrawerCallbacks) getActivity()).onNavigationDrawerItemSelected(position);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle takes the home button and returns true; any other item, or any item before
		// setUp, goes on to the default handling.
		return (drawerToggle != null && drawerToggle.onOptionsItemSelected(item))
				|| super.onOptionsItemSelected(item);
	}
}
