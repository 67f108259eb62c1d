/*
 * Builds one drawer row per DrawerItem, in list order. A row layout is inflated only when no
 * recycled view is handed in, and its icon and title are then set from the item's resource ids.
 */
package com.norradex.chofer.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norradex.chofer.R;

import java.util.List;

/**
 * Rows of a navigation drawer: icon and title of each DrawerItem, in list order.
 */
public class DrawerListAdapter extends BaseAdapter {

    private final Context context;
    private final List<DrawerItem> items;

    public DrawerListAdapter(Context context, List<DrawerItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an item's id changes if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Inflates with attachToRoot false because the list view attaches the returned row
            // itself.
            view = LayoutInflater.from(context).inflate(R.layout.drawer_list_item, parent, false);
        }
        DrawerItem item = items.get(position);
        ImageView icon = view.findViewById(R.id.drawer_item_icon);
        TextView title = view.findViewById(R.id.drawer_item_title);
        icon.setImageResource(item.getDrawableRes());
        // The int overload of setText reads the value as a string resource id, not as a number to
        // show.
        title.setText(item.getStringRes());
        return view;
    }
}
