package com.norradex.chofer.problems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.norradex.chofer.ChoferTestBase;
import com.norradex.chofer.R;
import com.norradex.chofer.activity.ProblemsActivity;
import com.norradex.chofer.helper.RegisterHelperKt;
import com.norradex.chofer.helper.ServerPost;
import com.norradex.chofer.helper.ServerPostQueue;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Opens the problems screen (a menu node of assets/problems.json) and reads its dialogs. */
abstract class ProblemsTestBase extends ChoferTestBase {

    /** chofer1 logged in and registered on the server (the app's own registration). */
    protected void registered() {
        registered(101, "chofer1", "clave1");
    }

    protected void registered(int id, String user, String password) {
        loggedInAs(id, user, password);
        RegisterHelperKt.INSTANCE.register(app, "device-" + id, "token-" + id, app.getPackageName());
    }

    protected ProblemsActivity open(String node) {
        Intent intent = new Intent(app, ProblemsActivity.class);
        if (node != null) intent.putExtra("node_id", node);
        return Robolectric.buildActivity(ProblemsActivity.class, intent).setup().get();
    }

    protected static ListView list(ProblemsActivity activity) {
        return activity.findViewById(R.id.list);
    }

    /** Clicks the row whose id is actionId. */
    @SuppressWarnings("unchecked")
    protected static void click(ProblemsActivity activity, String actionId) {
        ListView list = list(activity);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (actionId.equals(((Map<String, String>) adapter.getItem(i)).get("id"))) {
                list.performItemClick(adapter.getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no row " + actionId);
    }

    /** Opens the node and clicks its action. */
    protected ProblemsActivity run(String node, String actionId) {
        ProblemsActivity activity = open(node);
        click(activity, actionId);
        return activity;
    }

    protected static AlertDialog latest() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    protected static String message(AlertDialog d) {
        TextView t = d.findViewById(android.R.id.message);
        return t == null ? null : t.getText().toString();
    }

    /** Waits for a dialog showing the string resId and returns it. */
    protected AlertDialog awaitDialog(int resId, Object... args) {
        String text = app.getString(resId, args);
        try {
            await("dialog: " + text, () -> latest() != null && text.equals(message(latest())));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + " (showing: " + (latest() == null ? null : message(latest())) + ")");
        }
        return latest();
    }

    /**
     * Waits for a queued post to reach the server. Between tries the queue is run the way the
     * sync job runs it: a post queued while another run was finishing waits for the next run.
     */
    protected void awaitSent(String what, BooleanSupplier sent) {
        await(what, () -> {
            if (sent.getAsBoolean()) return true;
            ServerPostQueue.getInstance().postAllPendingRun(app, ServerPost.isNetworkAvailable(app));
            return sent.getAsBoolean();
        });
    }

    /** Waits for the result dialog and the solution it registers on the server, then presses OK. */
    protected void result(String action, int resId, int code) {
        AlertDialog d = awaitDialog(resId);
        awaitSent("solution " + code + " of " + action, () -> solution(action, code) != null);
        assertEquals(app.getString(resId), solution(action, code).get("solution_text"));
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    protected Map<String, String> solution(String action, int code) {
        for (Map<String, String> p : server.posts("location/register-problem-solution")) {
            if (action.equals(p.get("problem")) && String.valueOf(code).equals(p.get("solution_code"))) return p;
        }
        return null;
    }

    /** Waits for a dialog holding the view id (a dialog to type in) or a list (id 0). */
    protected AlertDialog awaitView(int id) {
        await("dialog with view " + id, () -> latest() != null && (id == 0
                ? latest().getListView() != null && latest().getListView().getCount() > 0
                : latest().findViewById(id) != null));
        return latest();
    }

    /** Types text into the dialog's view id and presses OK. */
    protected void type(int id, String text) {
        AlertDialog d = awaitView(id);
        ((EditText) d.findViewById(id)).setText(text);
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    protected void press(AlertDialog d, int which) {
        assertTrue(d.getButton(which).performClick());
        waitIdle();
    }

    /** The one post to path, after waiting for it. */
    protected Map<String, String> post(String path) {
        awaitSent("post to " + path, () -> !server.posts(path).isEmpty());
        List<Map<String, String>> p = server.posts(path);
        return p.get(p.size() - 1);
    }

    protected Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Waits until the activity has started cls and returns that intent. */
    protected Intent awaitStarted(Activity activity, Class<?> cls) {
        Intent[] found = new Intent[1];
        await("started " + cls.getSimpleName(), () -> {
            for (Intent i = started(activity); i != null; i = started(activity)) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }
}
