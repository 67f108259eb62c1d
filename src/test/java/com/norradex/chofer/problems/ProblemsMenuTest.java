/*
 * Checks which row ids each problems menu node lists, and in what order, and that clicking a menu
 * row opens ProblemsActivity for that child node. Rows are adapter items, each a map of strings
 * whose "id" names the entry.
 */
package com.norradex.chofer.problems;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.norradex.chofer.R;
import com.norradex.chofer.activity.ProblemsActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProblemsMenuTest extends ProblemsTestBase {

    /**
     * Each adapter item is a map of strings, so the unchecked cast reads its "id".
     */
    @SuppressWarnings("unchecked")
    private static List<String> ids(ProblemsActivity activity) {
        List<String> ids = new ArrayList<>();
        ListView list = list(activity);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(((Map<String, String>) list.getAdapter().getItem(i)).get("id"));
        }
        return ids;
    }

    @Test
    public void topLevelListedAndMenuOpensItsItems() {
        // open(null) adds no node_id extra, which yields the top-level list.
        ProblemsActivity top = open(null);
        assertEquals(List.of("trip", "alerts", "signature", "app", "ticket"), ids(top));
        ListView list = list(top);
        // Row 0 is rendered through the adapter so the shown title, not the id, can be checked.
        TextView title = list.getAdapter().getView(0, null, list).findViewById(R.id.problem_title);
        assertEquals("Servicios", title.getText().toString());

        click(top, "trip");
        // started takes the next intent from the activity's started queue, so each intent can be
        // read only once.
        Intent next = started(top);
        assertEquals(ProblemsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("trip", next.getStringExtra("node_id"));
        assertEquals(List.of("ongoing_unavailable", "closing_error", "ongoing_restore", "disposition_closed"),
                ids(open("trip")));
    }

    @Test
    public void entryHiddenWhileItsPrefIsOff() {
        // missing_photo stays off the list until photo_enabled is set to true.
        assertEquals(List.of("sign_error", "sign_send"), ids(open("signature")));
        prefs.edit().putBoolean("photo_enabled", true).commit();
        assertEquals(List.of("sign_error", "sign_send", "missing_photo"), ids(open("signature")));
    }
}
