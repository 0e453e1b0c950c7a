/*
 * Backs a list of AppEntry rows and filters them live by label, ignoring case. It keeps two lists:
 * items, the rows shown, and originalItems, a full snapshot taken by the first filtering that an
 * empty filter restores. setItems copies its input and drops the snapshot. The selected and
 * backed-up flags live on the AppEntry objects, so the check and uncheck methods change entries in
 * place and then call notifyDataSetChanged to redraw. getView reuses rows through a ViewHolder
 * kept in the view's tag, sends checkbox and option-button events to the BackupListener, and asks
 * the BackupLoader for each icon.
 */
package us.renmeto.appbackup;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import us.lanlelin.prefs.BackupLoader;

public final class AppListAdapter extends BaseAdapter implements Filterable {
    /**
     * Written by getView for each row it binds: the theme color for backed-up entries, otherwise
     * white or black to match the theme.
     */
    int textColor;
    Comparator<AppEntry> comparator;
    private LayoutInflater inflater;
    /**
     * The rows shown. After a filter this is the filtered list, or the snapshot itself when the
     * constraint was empty.
     */
    private List<AppEntry> items;
    /**
     * Null until the first filtering. setItems resets it to null, so the next filter snapshots the
     * new data.
     */
    private List<AppEntry> originalItems;
    private BackupLoader imageLoader;
    /**
     * May be null. Each callback checks it before calling.
     */
    private BackupListener itemActionListener;

    public AppListAdapter(Context context, BackupLoader imageLoader, BackupListener actionListener) {
        super();
        inflater = LayoutInflater.from(context);
        this.imageLoader = imageLoader;
        this.itemActionListener = actionListener;
    }

    // Lets the user sort the appentries on basis of his requirement
    public final void sortBy(Comparator<AppEntry> comparator) {
        this.comparator = comparator;
        // Sorts items in place. With a filter active items is a separate list, so originalItems
        // keeps its order. After an empty filter both fields hold the same list, so both are
        // sorted.
        Collections.sort(items, this.comparator);
        notifyDataSetChanged();
    }

    //unchecks all the appentries that have been selected for backup by the user
    public final void uncheckAll() {
        // Touches only the shown rows. With a filter active, hidden entries keep their selection.
        for (AppEntry item : items) {
            item.setSelected(false);
        }

        notifyDataSetChanged();

    }

    //checks all the appentries that haven't been backed up by the user
    public final void checkAllUnchecked() {
        for (AppEntry item : items) {
            // Backed-up entries keep whatever selection they already had; they are not cleared.
            if (!item.isBackedUp()) {
                item.setSelected(true);
            }
        }
        notifyDataSetChanged();

    }
    

    public final void checkAll() {
        for (AppEntry item : items) {
            item.setSelected(true);
        }
        notifyDataSetChanged();

    }

    /**
     * Removes only the first package that matches, ignoring case, from the rows shown and from the
     * full list that clearing the filter restores. It notifies even when nothing matched.
     */
    public final void removeByName(String pkgName) {
        // Searches the snapshot when one exists, so an entry hidden by the filter can still be
        // removed. For example, with the filter "cal" showing one row, a name that is not shown is
        // still found.
        List<AppEntry> all = originalItems != null ? originalItems : items;
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).getPackageName().equalsIgnoreCase(pkgName)) {

                    // Passes the object, not the index, because an index in the snapshot need not
                    // match the same entry's index in items.
                    removeItem(all.get(i));
                    break;

            }
        }
        notifyDataSetChanged();
    }

    //removes app at that particular position in the list
    public final void removeAt(int pos) {
        // Only positions below the count are removed, and only from items. When items is a
        // filtered list, the entry stays in originalItems and shows again once the filter is
        // cleared.
        if (items != null) {
            if (pos < items.size()) {
                items.remove(pos);
                notifyDataSetChanged();
            }
        }
    }

    public final int getCount() {
        // Returns 0 before setItems has ever been called.
        return items == null ? 0 : items.size();
    }

    public final AppEntry getItemAt(int position) {
        // Clamps the position into range. With 4 rows, -3 becomes 0 and 10 becomes 3. This needs
        // items to hold at least one row.
        if (position < 0) {
            position = 0;
        }
        if (position >= getCount())
            position = getCount() - 1;
        return items.get(position);
    }

    public final long getItemId(int position) {
        // The id is the position, so ids shift whenever rows are sorted, filtered or removed.
        return position;
    }


  
    int[] buffer = new int[2];

    public final Object getItem(int position) {
        return getItemAt(position);
    }




    //custom function to alter the look of the list
    public final View getView(int i, View cv, ViewGroup parent) {
        ViewHolder viewHolder;

        // A row is inflated for the current theme only when it is first created. A recycled view
        // keeps the layout it was built with.
        if (cv == null) {
            if (MainActivity.isDarkTheme()) {
                cv = inflater.inflate(R.layout.card_list_item, null);
            } else {
                cv = inflater.inflate(R.layout.card_list_item_light, null);
            }

            viewHolder = new ViewHolder();
            viewHolder.nameView = (TextView) cv.findViewById(R.id.app_name);
            viewHolder.iconView = (ImageView) cv.findViewById(R.id.app_icon);
            viewHolder.sizeView = (TextView) cv.findViewById(R.id.app_size);
            viewHolder.checkBox = (CheckBox) cv.findViewById(R.id.check1);
            viewHolder.optionButton = (ImageButton) cv.findViewById(R.id.optionbutton);
            cv.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) cv.getTag();
        }

        // An empty list binds nothing and returns the view unchanged.
        if (items.size() > 0) {
            final AppEntry item = items.get(i);

            // The listener is replaced before setChecked. setChecked then fires this row's
            // listener, which writes back the value the item already holds. In the other order, a
            // recycled box would fire the previous row's listener and write this row's state into
            // the old entry.
            viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton v,
                                             boolean isChecked) {
                    item.setSelected(isChecked);

                    if (itemActionListener != null) {
                        itemActionListener.onSelectionChanged();
                    }
                }
            });
            viewHolder.checkBox.setChecked(item.isSelected());


            // Backed-up apps are drawn in the shared theme color taken from MainActivity.
            if (item.isBackedUp()) {
                textColor = MainActivity.themeColor;
            } else {
                if (MainActivity.isDarkTheme()) {
                    textColor = Color.WHITE;
                } else
                    textColor = Color.BLACK;
            }

            viewHolder.nameView.setTextColor(textColor);
            viewHolder.sizeView.setTextColor(textColor);

            // setting the app name and version
           viewHolder.setName(item.getLabel() + " V" + item.getVersionName());

            // setting the size of the apps and the date
            viewHolder.sizeView.setText(item.getSizeText() + "   "
                    + item.getDate());


            // The click reads items.get(i) when it happens, not the entry captured at bind time,
            // so it reports whatever sits at position i at that moment.
            viewHolder.optionButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (itemActionListener != null) {
                        itemActionListener.onOptionButtonClick(v, items.get(i), i);
                    }
                }
            });

            // Without a loader the icon view is left as it is.
            if (imageLoader != null)
                imageLoader.loadImage(item.getApkPath(), viewHolder.iconView);
        }

        return cv;
    }

    public final void setItems(List<AppEntry> items) {
        // A copy, since AppBackup refills its lists on a background thread while the list shows.
        this.items = new ArrayList<AppEntry>(items);
        // Dropping the snapshot makes the next filter start from the new data rather than the old
        // list.
        originalItems = null;
    }

    public final Filter getFilter() {
        // Filter runs performFiltering on a worker thread and publishResults on the UI thread,
        // where items is swapped.
        Filter filter = new Filter() {
            protected final void publishResults(CharSequence constraint, FilterResults results) {
                items = (List<AppEntry>) results.values;
                notifyDataSetChanged();
            }

            protected final FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<AppEntry> filteredList = new ArrayList<AppEntry>();

                // The snapshot is taken once, so each later constraint is matched against the full
                // list. Narrowing from "c" to "ca" still searches every entry.
                if (originalItems == null) {
                    originalItems = new ArrayList<AppEntry>(items); // saves the original data in originalItems
                }

            
                if (constraint == null
                        || constraint.length() == 0) {

   
                    // An empty constraint hands back the snapshot object itself, so items and
                    // originalItems become the same list. removeItem checks for this.
                    results.count = originalItems.size();
                    results.values = originalItems;
                } else {
                    constraint = constraint.toString().toLowerCase();
                
                    for (int i = 0; i < originalItems.size(); i++) {
                        AppEntry entry = originalItems.get(i);
                        // The match is a lowercase substring test on the label. For example, "Cal"
                        // matches a label of "Local Calendar".
                        if (entry.getLabel().toLowerCase().contains(constraint.toString().toLowerCase())) {
                            filteredList.add(entry);
                        }
                    }

                    results.count = filteredList.size();
                    results.values = filteredList;
                }
                return results;
            }
        };
        return filter;
    }

    //counts the number of the selected apks
    public final int countChecked() {
        int length = 0;
        // Counts only the rows shown, so entries hidden by a filter are left out.
        for (AppEntry appEntry : items) {
            if (appEntry.isSelected()) {
                length++;
            }
        }
        return length;
    }

    public final List<AppEntry> getItems() {
        // Returns the adapter's own list, so a caller's changes to it change the rows shown.
        return items;
    }
    //holds the views showing the app name, icon, size and date in the list
    public final class ViewHolder {
        private TextView nameView;
        private ImageView iconView;

        private TextView sizeView;

        private CheckBox checkBox;
        private ImageButton optionButton;
        
        public final void setName(String name) {
            nameView.setText(name);
        }
    }
    //function to clear the held appentries into the adapter
    public final void clearAll() {
        // Needs setItems to have been called first. When both fields hold one list, the second
        // clear has nothing left to remove.
        items.clear();
        if (originalItems != null) {
            originalItems.clear();
        }
        notifyDataSetChanged();
    }
    //marks the app with that package name as not backed up
    public final void uncheckByName(String appName) {
        // Clears only the backed-up flag, not the selection, and only for the first shown row that
        // matches. When nothing matches, the list is not redrawn.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getPackageName().equalsIgnoreCase(appName)) {

                items.get(i).setBackedUp(false);
                notifyDataSetChanged();
                break;

            }
        }
    }

    /**
     * A null or empty name does nothing. Otherwise it clears both flags on the first shown row
     * that matches.
     */
    public final void uncheckAndClearByName(String appName) {
        if (appName != null && !appName.equalsIgnoreCase("")) {
            if (items != null) {

                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).getPackageName().equalsIgnoreCase(appName)) {

                        items.get(i).setSelected(false);
                        items.get(i).setBackedUp(false);

                        notifyDataSetChanged();
                        break;

                    }
                }
            }
        }
    }

    /**
     * Returns the entry only when this call switched it to backed up. An entry that is already
     * backed up is passed over and the search continues, so for duplicate names the next one that
     * is not backed up is marked. Returns null if there is none.
     */
    public final AppEntry checkByName(String appName) {
        if (appName != null && !appName.equalsIgnoreCase("")) {
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).getPackageName().equalsIgnoreCase(appName)) {

                        if (!items.get(i).isBackedUp()) {
                            items.get(i).setBackedUp(true);

                            notifyDataSetChanged();
                            return items.get(i);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Removes the entry from the rows shown and from the full list that clearing the filter
     * restores. Does not notify the list; the caller must call notifyDataSetChanged.
     */
    public final void removeItem(AppEntry cachedItem) {
        if (items != null)
            items.remove(cachedItem);
        // Skips the second removal when both fields hold the same list, which would otherwise
        // remove another equal entry.
        if (originalItems != null && originalItems != items)
            originalItems.remove(cachedItem);
    }
}
