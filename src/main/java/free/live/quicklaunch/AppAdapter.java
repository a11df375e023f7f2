/*
 * Backs a list view of app records: each row shows the name, icon, usage and install figures, plus
 * two check boxes whose taps write the visible or favourite flag straight back to the database
 * through AppDB. Rows are recycled with a ViewHolder kept in the view's tag, and each check box
 * finds its record through its own tag. The built-in filter narrows the shown list by name while
 * keeping the full list for later searches.
 */
package free.live.quicklaunch;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/*
    Adapter for the Apps listView - displays the app records and enables search
 */
class AppAdapter extends ArrayAdapter<AppRecord> implements Filterable {

    /**
     * The activity supplies the layout inflater used when a row is first created.
     */
    private final Activity context;
    /**
     * getCount, getItem and getView all read this list; it starts as the same object as
     * originalAppList and is replaced by each filter result.
     */
    private ArrayList<AppRecord> filteredAppList;
    /**
     * Unfiltered source that every search scans, so clearing the search text brings all records
     * back.
     */
    private ArrayList<AppRecord> originalAppList;
    private ItemFilter mFilter = new ItemFilter();

    AppAdapter(Activity context, ArrayList<AppRecord> appList) {
        super(context, R.layout.row, appList);

        this.context = context;
        this.originalAppList = appList;
        this.filteredAppList = appList;

    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        // Every value comes from the filtered list at this position, not from the full list.
        String appname = filteredAppList.get(position).appname;

        String lastUsed = ": " + filteredAppList.get(position).getLastUsedDate();
        String timesUsed = ": " + filteredAppList.get(position).getTimesUsed();
        String installed = ": " + filteredAppList.get(position).getInstallDate();

        if (view == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            view = inflater.inflate(R.layout.row, parent, false);

            // Recall that the variable is final !
            ViewHolder holder = new ViewHolder();

            holder.appName = view.findViewById(R.id.appName);
            holder.appIcon = view.findViewById(R.id.appIcon);
            holder.lastUsed = view.findViewById(R.id.appLastUsed);
            holder.timesUsed = view.findViewById(R.id.appTimesUsed);
            holder.appInstalledDate = view.findViewById(R.id.appInstalledDate);
            holder.favourite = view.findViewById(R.id.favourite);
            holder.visible = view.findViewById(R.id.visible);

            // toggle visible property to false or true
            holder.visible.setOnClickListener(v -> {
                boolean newCheck = holder.visible.isChecked();
                AppRecord item = (AppRecord) holder.visible.getTag();
                if (item.visible != newCheck) {
                    item.visible = newCheck;
                    updateDB(item);
                }
            });

            // toggle favourite property to true or false
            holder.favourite.setOnClickListener(v -> {
                boolean newCheck = holder.favourite.isChecked();
                AppRecord item = (AppRecord) holder.favourite.getTag();
                if (item.favourite != newCheck) {
                    item.favourite = newCheck;
                    updateDB(item);
                }
            });

            // A freshly inflated row binds its check boxes to its record here; recycled rows are
            // rebound in the else branch.
            holder.favourite.setTag(filteredAppList.get(position));
            holder.visible.setTag(filteredAppList.get(position));

            view.setTag(holder);
        } else {
            // rebind the check boxes of a recycled row to the record at this position
            ((ViewHolder) view.getTag()).visible.setTag(filteredAppList.get(position));
            ((ViewHolder) view.getTag()).favourite.setTag(filteredAppList.get(position));
        }

        ViewHolder holder = (ViewHolder) view.getTag();

        holder.appName.setText(appname);
        holder.lastUsed.setText(lastUsed);
        holder.appInstalledDate.setText(installed);
        holder.timesUsed.setText(timesUsed);

        // setChecked does not fire the click listeners, so rebinding a row never writes to the
        // database.
        holder.visible.setChecked(filteredAppList.get(position).visible);
        holder.visible.setFocusableInTouchMode(false);

        // Icons are loaded lazily and cached on the record; a package that is not found gives
        // null, so the lookup is tried again on the next bind.
        if (filteredAppList.get(position).icon == null) {
            filteredAppList.get(position).icon = getIcon(filteredAppList.get(position).pname);
        }

        holder.appIcon.setImageDrawable(filteredAppList.get(position).icon);
        holder.favourite.setChecked(filteredAppList.get(position).favourite);
        holder.favourite.setFocusableInTouchMode(false);

        return view;
    }

    /**
     * Opens a new AppDB for each change and writes every stats column for the record's _id, not
     * just the toggled flag.
     */
    private void updateDB(AppRecord record) {

        // update the appTBL record
        new AppDB(getContext()).updateStats(record);

    }

    /**
     * Returns null when the package is not found, printing the stack trace instead of throwing.
     */
    private Drawable getIcon(String pname) {
        Drawable icon = null;
        try {
            icon = getContext().getPackageManager().getApplicationIcon(pname);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return icon;
    }

    @Override
    public int getCount() {
        return filteredAppList.size();
    }

    @Override
    public AppRecord getItem(int position) {
        return filteredAppList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position in the current filtered list, so it changes as the search text
        // changes.
        return position;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    /**
     * Caches the row's child views so findViewById runs only when a row is first inflated.
     */
    private static class ViewHolder {
        TextView appName;
        ImageView appIcon;
        TextView lastUsed;
        TextView timesUsed;
        TextView appInstalledDate;
        CheckBox visible;
        public CheckBox favourite;
    }

    private class ItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence filterSeq) {
            // Case-insensitive substring match on appname against the full list, on a background
            // thread as Filter provides; empty text matches every record, and "ma" keeps both
            // "Maps" and "Gmail".
            String filterString = filterSeq.toString().toLowerCase();

            FilterResults results = new FilterResults();

            final ArrayList<AppRecord> originalList = originalAppList;

            int count = originalList.size();
            final ArrayList<AppRecord> nlist = new ArrayList<>(count);

            for (int i = 0; i < count; i++) {

                if (originalList.get(i).appname.toLowerCase().contains(filterString)) {
                    nlist.add(originalList.get(i));
                }

            }

            results.values = nlist;
            results.count = nlist.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            //noinspection unchecked
            filteredAppList = (ArrayList<AppRecord>) results.values;
            // Runs on the UI thread after the swap above, so the rows redraw from the new result
            // and getCount reports the match count.
            notifyDataSetChanged();
        }

        @Override
        public String convertResultToString(Object resultValue) {
            return ((AppRecord) resultValue).getName();
        }
    }
}
