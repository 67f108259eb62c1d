/*
 * onResume loads the list and registers with the default EventBus; onPause unregisters, keeping
 * each registration paired with one unregistration. Both event handlers run on the main thread and
 * rebuild the whole list through loadConversations. The row click hands the conversation code to
 * MsgChatActivity.
 */
package com.norradex.chofer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.norradex.chofer.R;
import com.norradex.chofer.db.ConversationItem;
import com.norradex.chofer.db.MessageDbHelper;
import com.norradex.chofer.helper.EventConversationChanged;
import com.norradex.chofer.helper.EventMessageReceived;
import com.norradex.chofer.helper.LogHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.List;

/**
 * The driver's conversations (one row per conversation of Message.db, newest first) with title,
 * last message and unread count; a tap opens the chat. The list reloads on resume and when a
 * message arrives.
 */
public class MsgConvActivity extends AppCompatActivity {
    private static final String TAG = "MsgConvActivity";

    private ListView mListView;
    private TextView mEmptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.getInstance(this).logInfo(TAG, "onCreate", "called");
        setContentView(R.layout.activity_msg_conv);

        mListView = findViewById(R.id.convList);
        mEmptyText = findViewById(R.id.convEmpty);
        // The ListView shows mEmptyText by itself whenever the adapter has no rows.
        mListView.setEmptyView(mEmptyText);
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            // The row object comes from the current adapter, so it matches the list as last
            // loaded.
            ConversationItem item = (ConversationItem) parent.getItemAtPosition(position);
            LogHelper.getInstance(this).logInfo(TAG, "onItemClick", "conversation: " + item.getConversationCode());
            Intent intent = new Intent(this, MsgChatActivity.class);
            intent.putExtra(MsgChatActivity.EXTRA_CONVERSATION_CODE, item.getConversationCode());
            startActivity(intent);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading before registering means events that arrive from now on trigger a fresh reload.
        loadConversations();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        // Unregistering while paused stops events from reloading a list that is not on screen.
        // Registering an already registered subscriber again would throw in EventBus.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    /**
     * ThreadMode.MAIN lets loadConversations touch the ListView directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventConversationChanged event) {
        loadConversations();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventMessageReceived event) {
        loadConversations();
    }

    private void loadConversations() {
        // The user id is stored as an int pref and widened to long for the query.
        long userId = PreferenceManager.getDefaultSharedPreferences(this).getInt("user", 0);
        // Each reload builds a new adapter from a fresh database read instead of updating the old
        // one.
        mListView.setAdapter(new ConversationAdapter(new MessageDbHelper(this).getAllConversations(userId)));
    }

    private class ConversationAdapter extends ArrayAdapter<ConversationItem> {
        ConversationAdapter(List<ConversationItem> items) {
            super(MsgConvActivity.this, R.layout.msg_conv_item, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row view when the list offers one, inflating only when needed.
            View view = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.msg_conv_item, parent, false);
            ConversationItem item = getItem(position);

            String title = item.getConversationTitle();
            if (title == null || title.equals("")) {
                // A conversation without a title is labelled with its code.
                title = item.getConversationCode();
            }
            // Calling equals on the constant handles a null attachment type; audio messages show a
            // fixed label instead of their text.
            String message = "AUDIO".equals(item.getAttachmentType()) ? getString(R.string.msg_conv_audio) : item.getMessage();

            ((TextView) view.findViewById(R.id.convTitle)).setText(title);
            ((TextView) view.findViewById(R.id.convMessage)).setText(message);
            TextView unreadView = view.findViewById(R.id.convUnread);
            unreadView.setText(String.valueOf(item.getUnread()));
            // The count is hidden when it is 0.
            unreadView.setVisibility(item.getUnread() > 0 ? View.VISIBLE : View.GONE);
            return view;
        }
    }
}
