/*
 * Builds the navigation drawer rows from parallel title and icon arrays, which must be the same
 * length, since getView indexes both by position. The row at selectedPosition takes the theme
 * colour. Other rows are white on the dark theme and black otherwise.
 */
package us.lanlelin.tabs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import us.renmeto.appbackup.MainActivity;
import us.renmeto.appbackup.R;

public final class DrawerListAdapter extends BaseAdapter {

	Context context;
	String[] titles;
	int[] icons;
	LayoutInflater inflater;
	/**
	 * The default of 0 highlights the first row until the field is changed; resetSelection returns
	 * it there.
	 */
	int selectedPosition;

	public DrawerListAdapter(Context context, String[] titles, int[] icons) {
		this.context = context;
		this.titles = titles;
		this.icons = icons;
	}

	@Override
	public final int getCount() {
		return titles.length;
	}

	public final void resetSelection() {
		selectedPosition = 0;
	}

	@Override
	public final Object getItem(int position) {
		return titles[position];
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates a new row, so convertView is never reused.
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View itemView = inflater.inflate(R.layout.drawer_list_item, parent, false);

		// Locate the TextView in the item layout
		TextView txtTitle = (TextView) itemView.findViewById(R.id.title);

		// Locate the ImageView in the item layout
		ImageView imgIcon = (ImageView) itemView.findViewById(R.id.icon);

		// Colours are read from MainActivity's static state on each call, so calling
		// notifyDataSetChanged afterwards picks up theme changes.
		if (selectedPosition == position) {
			txtTitle.setTextColor(MainActivity.themeColor);
		}
		else {
			if (MainActivity.isDarkTheme()) {
				txtTitle.setTextColor(context.getResources().getColor(R.color.white));
			}
			else {
				txtTitle.setTextColor(context.getResources().getColor(R.color.black));
			}
		}
		txtTitle.setText(titles[position]);

		imgIcon.setImageResource(icons[position]);

		return itemView;
	}
}
