/*
 * Shows one conversation as a bottom-anchored message list fed by a cursor loader, lets the user
 * send text or hold-to-record an audio message, and downloads or plays audio attachments row by
 * row. Static fields hold the conversation code and the live instance, so other code can ask which
 * chat is in the foreground and close it. EventBus subscriptions, active only between onResume and
 * onPause, reload the list, play a notification sound or an incoming audio, and mark messages
 * read. A text watcher and the permission state decide which of the send, record or try-record
 * buttons is shown. Only one audio plays at a time, tracked by mPlayingAudioMessageItemId, where 0
 * means nothing is playing.
 */
package com.norradex.chofer.activity;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norradex.chofer.R;
import com.norradex.chofer.db.ConversationDbHelper;
import com.norradex.chofer.db.MessageDbHelper;
import com.norradex.chofer.db.MessageItem;
import com.norradex.chofer.db.MessageProvider;
import com.norradex.chofer.helper.AppConstantHost;
import com.norradex.chofer.helper.EventConversationChanged;
import com.norradex.chofer.helper.EventMessageReceived;
import com.norradex.chofer.helper.LogHelper;
import com.norradex.chofer.helper.MessageHelper;
import com.norradex.chofer.helper.ServerPost;
import com.norradex.chofer.service.MessagesService;
import com.devlomi.record_view.OnBasketAnimationEnd;
import com.devlomi.record_view.OnRecordListener;
import com.devlomi.record_view.RecordButton;
import com.devlomi.record_view.RecordView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own loader callback: every restartLoader call with LOADER_ID ends in onCreateLoader,
 * which reads msCurrentConversationCode at that moment, so the code must be set before the loader
 * is restarted.
 */
public class MsgChatActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "MsgChatActivity";

    /**
     * Request code shared by the try-record button and recordAudio; onRequestPermissionsResult
     * only reacts to this value.
     */
    private static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 1;
    public static final String EXTRA_CONVERSATION_CODE = "CONVERSATION_CODE";

    /**
     * The activity runs a single loader; initChat, incoming message events and finished downloads
     * all restart it under this ID so the list is queried again.
     */
    public static final int LOADER_ID = 1;

    /**
     * Read from the "user" preference, 0 when absent; each message's user id is compared with it
     * to pick the sent or received layout.
     */
    private long mIdUser;
    private RecyclerView mRecyclerView;
    private MyAdapter mAdapter;
    private EditText mTextMessage;
    private Button mButtonSendText;
    private Button mButtonRecordAudioTry;
    private RecordButton mButtonRecordAudio;
    private RecordView mRecordAudioView;
    private ProgressBar mProgressBarPreview;

    protected SimpleDateFormat mHourFormat;
    protected SimpleDateFormat mDayHourFormat;

    private ActionBar mActionBar;
    /**
     * Holds the most recently created instance; set in onCreate and cleared in onDestroy so
     * finishIfRunning has something to finish only while an instance exists.
     */
    private static MsgChatActivity mThisActivity;
    // Conversation corresponding to the activity, even if not running
    private static String msCurrentConversationCode = "";
    // currently running Conversation Code
    private static String msCurrentConversationCodeReturn = "";

    /**
     * Created once in onCreate and restarted for each incoming message that calls for a sound.
     */
    private MediaPlayer mMsgReceivedSound;

    /**
     * Cached permission state, recomputed in onResume and set on grant; the text watcher uses it
     * to decide whether the real record button or the try button comes back when the field
     * empties.
     */
    private boolean mRecordAudioAuthorized;
    /**
     * Non-null only from the setup in recordAudio until releaseMediaRecorder, so every user of it
     * checks for null first.
     */
    private MediaRecorder mRecorder;

    /**
     * Clearing the field after sending fires the text watcher with empty text, which hides the
     * send button again and brings back the record button.
     */
    private View.OnClickListener buttonSendTextListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MessagesService.sendTextMessage(MsgChatActivity.this, msCurrentConversationCode, mTextMessage.getText().toString());
            mTextMessage.setText("");
        }
    };

    /**
     * Receives the RecordView gestures: onStart begins recording, and the three ending callbacks
     * all release the recorder, but only onFinish sends the recording.
     */
    private OnRecordListener recordListener = new OnRecordListener() {
        @Override
        public void onStart() {
            recordAudio();
        }

        @Override
        public void onCancel() {
            // mRecorder is null when recordAudio only asked for permission or failed to prepare,
            // so stop is skipped in those cases.
            if (mRecorder != null) {
                mRecorder.stop();
            }
            // The text field is restored by onBasketAnimationEnd rather than here.
            releaseMediaRecorder();
        }

        @Override
        public void onLessThanSecond() {
            // A recording shorter than a second is released without stop and without being sent.
            releaseMediaRecorder();
            restoreTextRecordVisibility();
        }

        @Override
        public void onFinish(long recordTime) {
            if (mRecorder != null) {
                mRecorder.stop();
            }
            releaseMediaRecorder();
            restoreTextRecordVisibility();
            // The recorder is stopped and released before sending so the output file is complete;
            // only the context and conversation code are passed, not the file path.
            MessagesService.sendAudioMessage(MsgChatActivity.this, msCurrentConversationCode);
        }
    };

    /**
     * The try button stands in while permission is not known to be granted; on touch down it
     * either asks for permission, with the answer arriving in onRequestPermissionsResult, or, if
     * already granted, swaps in the real RecordButton.
     */
    private View.OnTouchListener buttonRecordAudioTryListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (ContextCompat.checkSelfPermission(MsgChatActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(MsgChatActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
                } else {
                    mRecordAudioAuthorized = true;
                    mButtonRecordAudio.setVisibility(View.VISIBLE);
                    mButtonRecordAudioTry.setVisibility(View.GONE);
                }
            }
            // Returning false leaves the touch event unconsumed.
            return false;
        }
    };

    /**
     * beforeTextChanged runs on every edit, including deletions, so it always shows the send
     * button; afterTextChanged then hides it again when the field ends up empty. Example: deleting
     * the last character shows send briefly, then afterTextChanged sees "" and brings back the
     * record or try button.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            mButtonSendText.setVisibility(View.VISIBLE);

            if (mRecordAudioAuthorized) {
                mButtonRecordAudio.setVisibility(View.GONE);
            } else {
                mButtonRecordAudioTry.setVisibility(View.GONE);
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Only an empty field restores the record controls; any remaining text keeps the send
            // button visible.
            if (editable.toString().equals("")) {
                mButtonSendText.setVisibility(View.GONE);
                if (mRecordAudioAuthorized) {
                    mButtonRecordAudio.setVisibility(View.VISIBLE);
                } else {
                    mButtonRecordAudioTry.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    private OnBasketAnimationEnd onBasketAnimationEnd = new OnBasketAnimationEnd() {
        @Override
        public void onAnimationEnd() {
            restoreTextRecordVisibility();
        }
    };

    /**
     * Id of the message whose audio is playing, 0 for none; set in playAudio after prepare
     * succeeds and cleared in audioStop. Binding uses it to show the playing icon, and the click
     * handlers use it to refuse a second playback.
     */
    private long mPlayingAudioMessageItemId = 0;
    /**
     * Icons of the row currently playing, so audioStop can switch them back; they can be null when
     * playback was started by an incoming message event.
     */
    private ImageView mAudioPlay;
    private ImageView mAudioPlaying;
    private MediaPlayer mMsgAudio;

    /**
     * When playback ends by itself, audioStop restores the icons and frees the player exactly as a
     * manual stop does.
     */
    private MediaPlayer.OnCompletionListener onCompletion = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            audioStop();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper logHelper = LogHelper.getInstance(this);
        logHelper.logInfo(TAG, "onCreate", "called");

        setContentView(R.layout.activity_message_chat);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Default 0 when no user is stored; the same key is read again when posting read receipts.
        mIdUser = sharedPref.getInt("user", 0);

        mProgressBarPreview = findViewById(R.id.progressBarPreview);
        mThisActivity = this;

        // Both patterns come from string resources and are passed to MessageHelper.getMsgChatDate
        // when binding each row.
        mHourFormat = new SimpleDateFormat(getString(R.string.date_format_hour_only));
        mDayHourFormat = new SimpleDateFormat(getString(R.string.date_format_date_hour));

        this.mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);

        this.mRecyclerView = findViewById(R.id.list);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        ((LinearLayoutManager) layoutManager).setReverseLayout(true);
        mRecyclerView.setLayoutManager(layoutManager);
        mAdapter = new MyAdapter();
        mRecyclerView.setAdapter(mAdapter);

        // Loaded once and reused; onMessageEvent starts it for each notification sound.
        mMsgReceivedSound = MediaPlayer.create(this, R.raw.messages_low);

        mTextMessage = findViewById(R.id.text_enter);
        mTextMessage.addTextChangedListener(textWatcher);

        mButtonSendText = findViewById(R.id.text_send_button);
        // Hidden at start because the field is empty; the text watcher shows it once text is
        // typed.
        mButtonSendText.setVisibility(View.GONE);
        mButtonSendText.setOnClickListener(buttonSendTextListener);

        mButtonRecordAudioTry = findViewById(R.id.try_record_button);
        mButtonRecordAudioTry.setOnTouchListener(buttonRecordAudioTryListener);

        mButtonRecordAudio = findViewById(R.id.record_button);
        mRecordAudioView = findViewById(R.id.record_view);
        // Hidden until recordAudio shows it in place of the text field.
        mRecordAudioView.setVisibility(View.GONE);

        // Links the button to the view so the button's gestures drive the record view and its
        // listener.
        mButtonRecordAudio.setRecordView(mRecordAudioView);
        mRecordAudioView.setOnRecordListener(recordListener);
        mRecordAudioView.setOnBasketAnimationEndListener(onBasketAnimationEnd);
        mRecordAudioView.setSlideToCancelText(getString(R.string.slide_to_cancel));

        // This code becomes the static current conversation inside initChat.
        String conversationCode = getIntent().getStringExtra(EXTRA_CONVERSATION_CODE);
        initChat(conversationCode, sharedPref);
        logHelper.logInfo(TAG, "onCreate", "finished");
    }

    /**
     * Also called by the EventConversationChanged handler to switch conversation in place: sets
     * the static code first so the loader and the read marking use it, then sets the title,
     * reloads the list, clears "msg_just_received" and marks messages read.
     */
    private void initChat(String conversationCode, SharedPreferences sharedPref) {
        MsgChatActivity.msCurrentConversationCode = conversationCode;
        String title = MessagesService.getConversationTitle(this, conversationCode);
        // An empty title falls back to the generic messages title.
        mActionBar.setTitle(title.equals("") ? getString(R.string.messagesTitle) : title);

        // restartLoader rather than initLoader, so a switched conversation discards the old cursor
        // instead of reusing it.
        getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
        sharedPref.edit().putString("msg_just_received", "").apply();

        markMessagesAsRead(sharedPref);
    }

    /**
     * Runs in the background and reads msCurrentConversationCode when the task runs, not when it
     * is scheduled. Each unread message is updated locally and its getIdMessageUser value
     * collected; the server is then told once. Example: unread ids 12 and 15 post
     * ids_message_user_str as "12|15".
     */
    private void markMessagesAsRead(SharedPreferences sharedPref) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                MessageDbHelper messageDbHelper = new MessageDbHelper(MsgChatActivity.this);
                ConversationDbHelper conversationDbHelper = new ConversationDbHelper(MsgChatActivity.this);
                List<MessageItem> messageItemList = messageDbHelper.getAllForConversation(MsgChatActivity.msCurrentConversationCode);
                List<Long> notReadList = new ArrayList<>();

                for (MessageItem messageItem: messageItemList) {
                    if (!messageItem.isRead()) {
                        MessagesService.updateMessageRead(conversationDbHelper, messageDbHelper, sharedPref, messageItem);
                        notReadList.add(messageItem.getIdMessageUser());
                    }
                }

                // Nothing is posted when every message was already read.
                if (notReadList.size() > 0) {
                    HashMap<String, String> postData = new HashMap<>();
                    postData.put("user", String.valueOf(sharedPref.getInt("user", 0)));
                    postData.put("device_id", sharedPref.getString("device_id", ""));
                    postData.put("ids_message_user_str", TextUtils.join("|", notReadList));
                    // Sends the device clock in milliseconds.
                    postData.put("time_app", String.valueOf(new Date().getTime()));
                    String msgInformReadUrl = AppConstantHost.getHost(MsgChatActivity.this, "messages/inform-read");
                    ServerPost.post(MsgChatActivity.this, msgInformReadUrl, postData);
                }
                return null;
            }
        };
        task.execute();
    }

    /**
     * Permission is checked again because it may have been revoked after the record button was
     * shown. The MediaRecorder calls follow its required order: source, then format, then output
     * file and encoder, then prepare and start. Each recording overwrites the same tmp.aac in the
     * app's files directory.
     */
    private void recordAudio() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            mTextMessage.setVisibility(View.GONE);
            mRecordAudioView.setVisibility(View.VISIBLE);

            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            String path = getFilesDir().getAbsolutePath() + "/tmp.aac";
            mRecorder.setOutputFile(path);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

            try {
                mRecorder.prepare();
                mRecorder.start();
            } catch (IOException | RuntimeException e) {
                // start throws when the microphone is held elsewhere; nothing recorded is sent
                Toast.makeText(this, R.string.msg_audio_record_failed, Toast.LENGTH_LONG).show();
                new File(path).delete();
                releaseMediaRecorder();
                restoreTextRecordVisibility();
            }
        } else {
            // Without permission, only the request is made; mRecorder stays null, so the
            // listener's later stop calls are skipped.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_RECORD_AUDIO: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mRecordAudioAuthorized = true;
                    mButtonRecordAudio.setVisibility(View.VISIBLE);
                    mButtonRecordAudioTry.setVisibility(View.GONE);
                    Toast.makeText(this, R.string.allowed_record_audio, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.not_allowed_record_audio, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * The null check and the reset to null make repeated calls harmless, so every ending path can
     * call it.
     */
    private void releaseMediaRecorder() {
        if (mRecorder != null) {
            mRecorder.reset();   // clear recorder configuration
            mRecorder.release(); // release the recorder object
            mRecorder = null;
        }
    }

    private void restoreTextRecordVisibility() {
        mTextMessage.setVisibility(View.VISIBLE);
        mRecordAudioView.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The action bar's up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The public copy of the code is set only while resumed and cleared in onPause, so
        // getCurrentConversationCode returns "" unless this chat is in the foreground.
        MsgChatActivity.msCurrentConversationCodeReturn = MsgChatActivity.msCurrentConversationCode;

        // Permission may have changed in settings while paused, so it is read again; the record or
        // try button is shown only if the field is empty, otherwise the send button stays.
        mRecordAudioAuthorized = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        if (mRecordAudioAuthorized) {
            mButtonRecordAudioTry.setVisibility(View.GONE);
            if (mTextMessage.getText().toString().equals("")) {
                mButtonRecordAudio.setVisibility(View.VISIBLE);
            }
        } else {
            mButtonRecordAudio.setVisibility(View.GONE);
            if (mTextMessage.getText().toString().equals("")) {
                mButtonRecordAudioTry.setVisibility(View.VISIBLE);
            }
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(MessagesService.NOTIFICATION_ID); // Remove in any case

        // Registered here and unregistered in onPause, so events reach this activity only while it
        // is in the foreground; the two calls must stay paired, because EventBus rejects
        // registering the same subscriber twice.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the code tells other callers that no chat is in the foreground.
        MsgChatActivity.msCurrentConversationCodeReturn = "";
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        // Cleared so finishIfRunning does nothing once this instance is gone.
        MsgChatActivity.mThisActivity = null;
        // The players and the recorder go with the chat.
        if (mMsgReceivedSound != null) mMsgReceivedSound.release();
        if (mPlayingAudioMessageItemId > 0) audioStop();
        releaseMediaRecorder();
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventMessageReceived event) {
        if (!event.ignoreInChat) {
            MsgChatActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MsgChatActivity.this);

                    if (event.soundType == EventMessageReceived.SOUND_TEXT) { // normal message
                        MsgChatActivity.this.mMsgReceivedSound.start();
                    } else if (event.soundType == EventMessageReceived.SOUND_AUDIO) { // audio message
                        boolean audioImmediateNotification = sharedPref.getBoolean("audio_immediate_notification", false);
                        if (audioImmediateNotification) {
                            // Playback starts from the stored message with no row icons; the
                            // loader restart below rebinds the rows, and the row whose id equals
                            // mPlayingAudioMessageItemId then shows the playing icon and registers
                            // its views for audioStop.
                            if (MsgChatActivity.this.mPlayingAudioMessageItemId == 0) {
                                // if no audio is being played, play it
                                MessageDbHelper messageDbHelper = new MessageDbHelper(MsgChatActivity.this);
                                MessageItem msgToPlay = messageDbHelper.get(event.audioToPlayMsgId);
                                playAudio(msgToPlay, null, null);
                            } else {
                                Toast.makeText(MsgChatActivity.this, R.string.msg_new_audio_already_playing, Toast.LENGTH_SHORT).show();
                                MsgChatActivity.this.mMsgReceivedSound.start();
                            }
                        } else { // default, just play sound
                            MsgChatActivity.this.mMsgReceivedSound.start();
                        }
                    }

                    // Reloads the list so the new message appears.
                    getSupportLoaderManager().restartLoader(LOADER_ID, null, MsgChatActivity.this);
                    markMessagesAsRead(sharedPref); // mark as read since we are already in the chat activity
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventConversationChanged event) { // Reload conversation
        MsgChatActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MsgChatActivity.this);
                initChat(event.conversationCode, sharedPref);
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Builds the cursor loader for whatever conversation code is current when the loader is
        // restarted.
        return MessageProvider.getCursorLoader(this, MsgChatActivity.msCurrentConversationCode);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (mAdapter != null) {
            mAdapter.setCursor(cursor);
        }
        // The progress bar is only hidden, never shown again, so it covers just the first load.
        mProgressBarPreview.setVisibility(View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Returns "" unless an instance is between onResume and onPause.
     */
    public static String getCurrentConversationCode() {
        return MsgChatActivity.msCurrentConversationCodeReturn;
    }

    /**
     * Does nothing when no instance exists.
     */
    public static void finishIfRunning() {
        if (MsgChatActivity.mThisActivity != null) {
            MsgChatActivity.mThisActivity.finish();
        }
    }

    /**
     * Binds cursor rows to list items: each bind inflates a fresh message_chat_cont view, fills it
     * with text or audio controls, and places it in the sent or received container of the holder.
     */
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        /**
         * Supplied by the loader through setCursor; a null cursor is ignored, so the last one
         * stays in use.
         */
        private Cursor mCursor;

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView snt_name;
            public TextView snt_date;
            LinearLayout snt_cont;
            public TextView rcv_name;
            public TextView rcv_date;
            LinearLayout rcv_cont;
            public ImageView snt_tick;
            public View msg_sent;
            public View msg_received;

            public ViewHolder(LinearLayout linearLayout) { // prepare the Layout
                super(linearLayout);
                msg_sent = linearLayout.findViewById(R.id.msg_sent);
                msg_received = linearLayout.findViewById(R.id.msg_received);
                rcv_name = linearLayout.findViewById(R.id.rcv_name);
                rcv_date = linearLayout.findViewById(R.id.rcv_date);
                rcv_cont = linearLayout.findViewById(R.id.rcv_cont);
                snt_name = linearLayout.findViewById(R.id.snt_name);
                snt_date = linearLayout.findViewById(R.id.snt_date);
                snt_tick = linearLayout.findViewById(R.id.snt_tick);
                snt_cont = linearLayout.findViewById(R.id.snt_cont);
            }
        }

        // Create new views (invoked by the layout manager)
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // create a new view
            LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.message_chat_item, parent, false);
            return new ViewHolder(linearLayout);
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Without a cursor the row is left as it is.
            if (mCursor != null) {
                mCursor.moveToPosition(position);
                // The cursor must be moved to the position before getFromCursor reads the row.
                final MessageItem messageItem = MessageDbHelper.getFromCursor(mCursor);

                // The content view is rebuilt on each bind, and the container is emptied before
                // adding it so a recycled holder never shows two messages.
                LinearLayout linearLayout = (LinearLayout)MsgChatActivity.this.getLayoutInflater().inflate(R.layout.message_chat_cont, null);
                TextView message_text = linearLayout.findViewById(R.id.message);
                ImageView audio_play = linearLayout.findViewById(R.id.audio_play);
                ImageView audio_playing = linearLayout.findViewById(R.id.audio_playing);
                RelativeLayout audio_unsaved = linearLayout.findViewById(R.id.audio_unsaved);
                ImageView audio_download = linearLayout.findViewById(R.id.audio_download);
                ProgressBar audio_downloading = linearLayout.findViewById(R.id.audio_downloading);

                // A message counts as sent when its user id equals the stored user; only sent
                // messages show the delivery tick.
                if(messageItem.getIdUser() == mIdUser) { // msg sent
                    holder.msg_sent.setVisibility(View.VISIBLE);
                    holder.msg_received.setVisibility(View.GONE);
                    holder.snt_name.setText(messageItem.getUserName());
                    holder.snt_date.setText(MessageHelper.getMsgChatDate(MsgChatActivity.this, messageItem.getDatetimeSent(), mHourFormat, mDayHourFormat));
                    holder.snt_cont.removeAllViews();
                    holder.snt_cont.addView(linearLayout);
                    holder.snt_tick.setImageResource(MessageHelper.getTickResource(messageItem));
                } else {
                    holder.msg_received.setVisibility(View.VISIBLE);
                    holder.msg_sent.setVisibility(View.GONE);
                    holder.rcv_name.setText(messageItem.getUserName());
                    holder.rcv_date.setText(MessageHelper.getMsgChatDate(MsgChatActivity.this, messageItem.getDatetimeSent(), mHourFormat, mDayHourFormat));
                    holder.rcv_cont.removeAllViews();
                    holder.rcv_cont.addView(linearLayout);
                }

                message_text.setText(messageItem.getMessage());
                // The constant is on the left so a null attachment type counts as text.
                if ("AUDIO".equals(messageItem.getAttachmentType())) {

                    message_text.setVisibility(View.GONE);

                    if (messageItem.isAttachmentDownloaded()) { // audio --> play icons acc to playing
                        // When the playing row is rebound, its new icon views are stored so
                        // audioStop resets the views actually on screen.
                        if (mPlayingAudioMessageItemId == messageItem.getId()) {
                            audio_play.setVisibility(View.GONE);
                            audio_playing.setVisibility(View.VISIBLE);
                            mAudioPlay = audio_play;
                            mAudioPlaying = audio_playing;
                        } else {
                            audio_play.setVisibility(View.VISIBLE);
                            audio_playing.setVisibility(View.GONE);
                        }
                        audio_unsaved.setVisibility(View.GONE);
                        setAudioPlay(messageItem, audio_play, audio_playing);
                    } else { // audio --> only show "File just not saved" icon
                        audio_unsaved.setVisibility(View.VISIBLE);
                        audio_play.setVisibility(View.GONE);
                        audio_playing.setVisibility(View.GONE);
                        // Audio not yet on the device offers only the download control.
                        setAudioDownload(messageItem, audio_download, audio_downloading);
                    }

                } else { // text --> hide icons
                    message_text.setVisibility(View.VISIBLE);
                    audio_play.setVisibility(View.GONE);
                    audio_playing.setVisibility(View.GONE);
                    audio_unsaved.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemCount() {
            // Zero rows until the first cursor arrives.
            if (mCursor != null) {
                return mCursor.getCount();
            } else {
                return 0;
            }
        }

        /**
         * A null cursor keeps the previous one, and onLoaderReset does nothing, so the adapter
         * keeps showing the last loaded data.
         */
        public void setCursor(Cursor cursor) {
            if (cursor != null) {
                this.mCursor = cursor;
                notifyDataSetChanged();
            }
        }
    }

    /**
     * The click shows the spinner and downloads in the background. On success the item is marked
     * downloaded and saved, and the loader restart rebinds the row with play controls; on failure
     * only the spinner is hidden, so the download control stays for another try.
     */
    private void setAudioDownload(final MessageItem messageItem, ImageView audio_download, final ProgressBar audio_downloading) {
        audio_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                audio_downloading.setVisibility(View.VISIBLE);

                AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        boolean downloaded = MessagesService.downloadAudio(MsgChatActivity.this, messageItem);
                        if (downloaded) {
                            // The flag is set on the item captured at bind time before it is
                            // saved.
                            messageItem.setAttachmentDownloaded(true);
                            MessageDbHelper messageDbHelper = new MessageDbHelper(MsgChatActivity.this);
                            messageDbHelper.addUpdateItem(messageItem);
                        }
                        return downloaded;
                    }

                    @Override
                    protected void onPostExecute(Boolean downloaded) {
                        audio_downloading.setVisibility(View.GONE);
                        if (downloaded) {
                            // Needed to update Cursor
                            getSupportLoaderManager().restartLoader(LOADER_ID, null, MsgChatActivity.this);
                        }
                    }
                };
                task.execute();
            }
        });
    }

    /**
     * The play icon starts playback only when nothing else is playing; the playing icon stops the
     * current playback.
     */
    private void setAudioPlay(final MessageItem messageItem, final ImageView audio_play, final ImageView audio_playing) {
        audio_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayingAudioMessageItemId == 0) {
                    playAudio(messageItem, audio_play, audio_playing);
                } else {
                    Toast.makeText(MsgChatActivity.this, R.string.msg_audio_already_playing, Toast.LENGTH_SHORT).show();
                }
            }
        });
        audio_playing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayingAudioMessageItemId > 0) {
                    audioStop();
                }
            }
        });
    }

    /**
     * Looks for the file as "msg" plus the attachment name in the app's files directory; a missing
     * file raises an IOException and shows the error toast. Playing state is recorded only after
     * prepare succeeds, so a failure leaves mPlayingAudioMessageItemId at 0. Icon views may be
     * null when called from a message event.
     */
    private void playAudio(MessageItem messageItem, ImageView audio_play, ImageView audio_playing) {
        File file = new File(getFilesDir().getAbsolutePath() + "/msg" + messageItem.getAttachmentName());
        try (FileInputStream fis = new FileInputStream(file)) {
            // An invalid descriptor skips playback without any message.
            if (fis.getFD().valid()) {
                mMsgAudio = new MediaPlayer();
                mMsgAudio.setDataSource(fis.getFD());
                // The stream is closed right after setDataSource, which lets the caller close the
                // descriptor once that call returns.
                fis.close();

                mMsgAudio.prepare();

                mPlayingAudioMessageItemId = messageItem.getId();
                mAudioPlay = audio_play;
                mAudioPlaying = audio_playing;
                if (mAudioPlay != null) {
                    mAudioPlay.setVisibility(View.GONE);
                }
                if (mAudioPlaying != null) {
                    mAudioPlaying.setVisibility(View.VISIBLE);
                }

                mMsgAudio.setOnCompletionListener(onCompletion);
                mMsgAudio.start();
            }
        } catch (IOException e) {
            // a player that failed to prepare is freed (none plays when playAudio is called)
            if (mMsgAudio != null) mMsgAudio.release();
            mMsgAudio = null;
            Toast.makeText(MsgChatActivity.this, R.string.msg_audio_error, Toast.LENGTH_LONG).show();
            LogHelper.getInstance(this).logError(TAG, "setAudioPlay onClick", e);
        }
    }

    /**
     * Called on playback completion and from the playing icon: restores the row icons, clears the
     * playing id so a new playback can start, then stops, resets and releases the player.
     */
    private void audioStop() {
        if (mAudioPlay != null) {
            mAudioPlay.setVisibility(View.VISIBLE);
        }
        if (mAudioPlaying != null) {
            mAudioPlaying.setVisibility(View.GONE);
        }
        mPlayingAudioMessageItemId = 0;
        mMsgAudio.stop();
        mMsgAudio.reset();
        mMsgAudio.release();
        mMsgAudio = null;
    }
}
