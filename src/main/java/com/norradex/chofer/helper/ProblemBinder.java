/*
 * Adapts a list of string maps into rows of the problem_list_item layout, reusing the row view the
 * list hands back and filling its title, description and icon from the map at that position. The
 * adapter keeps the caller's list rather than a copy, so every count and position reads straight
 * from it.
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

import java.util.HashMap;
import java.util.List;

/**
 * Rows of the problems screen. Each map holds "title", "description" and "icon", the name of a
 * drawable of the app.
 */
public class ProblemBinder extends BaseAdapter {

    private static final String KEY_TITLE = "title";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_ICON = "icon";

    private final Context context;
    private final List<HashMap<String, String>> data;

    public ProblemBinder(Context context, List<HashMap<String, String>> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the slot, not the problem, when the
        // list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A reused row still shows the previous item's icon state, which is why both icon branches
        // below set visibility.
        if (view == null) {
            // attachToRoot is false because the list view adds the returned row itself.
            view = LayoutInflater.from(context).inflate(R.layout.problem_list_item, parent, false);
        }
        HashMap<String, String> item = data.get(position);
        TextView title = view.findViewById(R.id.problem_title);
        TextView description = view.findViewById(R.id.problem_description);
        ImageView icon = view.findViewById(R.id.problem_icon);

        title.setText(item.get(KEY_TITLE));
        description.setText(item.get(KEY_DESCRIPTION));

        // An unknown or missing icon name leaves the row without an icon
        String iconName = item.get(KEY_ICON);
        // An empty name skips the lookup; getIdentifier returns 0 when no drawable has the name.
        int iconRes = (iconName == null || iconName.equals("")) ? 0
                : context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
        if (iconRes != 0) {
            icon.setImageResource(iconRes);
            icon.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the space the icon takes in the row.
            icon.setVisibility(View.INVISIBLE);
        }
        return view;
    }
}
