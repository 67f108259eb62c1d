/*
 * Tests the driver's messaging against a local server object holding one conversation between
 * driver 101 and central 201. It covers fetching and storing messages, the conversation list,
 * opening a chat with read receipts, and sending text. It also covers recording audio, a
 * microphone that fails to start, incoming pushes with and without an open chat, downloading and
 * playing received audio, and the pure helpers for chat dates and tick icons. The chat activity
 * lives in a shared controller so the teardown method can pause, stop and destroy whatever chat a
 * test left open. Rows are read back by laying out the RecyclerView by hand and picking each row's
 * visible sent or received half.
 */
package com.norradex.chofer.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.devlomi.record_view.RecordButton;
import com.google.firebase.messaging.RemoteMessage;
import com.norradex.chofer.ChoferTestBase;
import com.norradex.chofer.R;
import com.norradex.chofer.activity.MsgChatActivity;
import com.norradex.chofer.activity.MsgConvActivity;
import com.norradex.chofer.db.MessageDbHelper;
import com.norradex.chofer.db.MessageItem;
import com.norradex.chofer.helper.MessageHelper;
import com.norradex.chofer.service.MessagesService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** chofer1 (101) and the central (201) in the stand-in's conversation CONV-101 (two unread messages). */
public class MessagesTest extends ChoferTestBase {
    /**
     * Conversation code shared by the server data, the chat intent and every lookup in the
     * database.
     */
    private static final String CONV = "CONV-101";
    private static final String FIRST = "Buenos días, ¿está disponible para un viaje a las 10?";
    private static final String SECOND = "Confírmeme por este medio, por favor.";
    /**
     * Bytes written as the recorded file. Uploads and local copies are compared with them byte for
     * byte.
     */
    private static final byte[] AUDIO = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A', ' '};

    /**
     * Set by openChat and cleared by tests that close the chat themselves, so closeChat never
     * destroys it twice.
     */
    private ActivityController<MsgChatActivity> chat;

    @Before
    public void driverWithMessages() {
        loggedIn();
        // The host's media: every sound and recording plays for a second.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void closeChat() {
        // Walks the chat through its full teardown so players and receivers it holds are released
        // between tests.
        if (chat != null) chat.pause().stop().destroy();
    }

    private void fetched() {
        // Runs the same fetch the app uses to load every message for the logged-in driver.
        MessagesService.getAllMessages(app);
    }

    private MsgChatActivity openChat() {
        chat = Robolectric.buildActivity(MsgChatActivity.class,
                new Intent(app, MsgChatActivity.class).putExtra(MsgChatActivity.EXTRA_CONVERSATION_CODE, CONV)).setup();
        return chat.get();
    }

    /** The rows the chat lays out, oldest first. */
    private List<View> rows() {
        // A fixed 1080 by 6000 exact measure and layout makes the list bind every row. Without
        // that, findViewHolderForAdapterPosition returns null for rows never laid out.
        RecyclerView list = chat.get().findViewById(R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        List<View> rows = new ArrayList<>();
        // Reading from the last adapter position down to zero gives oldest first, so the adapter
        // keeps the newest message at position 0.
        for (int i = list.getAdapter().getItemCount() - 1; i >= 0; i--) {
            rows.add(list.findViewHolderForAdapterPosition(i).itemView);
        }
        return rows;
    }

    /** A row's content: a recycled row keeps the other side's old content hidden. */
    private static View content(View row) {
        // The row's msg_sent visibility decides which container is live. The other one may still
        // hold stale views from a recycled row.
        return row.findViewById(row.findViewById(R.id.msg_sent).getVisibility() == View.VISIBLE ? R.id.snt_cont : R.id.rcv_cont);
    }

    private List<String> texts() {
        List<String> out = new ArrayList<>();
        // Each row's visible container has a message TextView. Audio rows give its text too,
        // whatever it holds.
        for (View row : rows()) out.add(((TextView) content(row).findViewById(R.id.message)).getText().toString());
        return out;
    }

    private void deliver(Map<String, String> data) {
        // Feeds the data map to a newly set-up service instance, the same way a Firebase push
        // arrives.
        Robolectric.setupService(MessagesService.class)
                .onMessageReceived(new RemoteMessage.Builder("to@x").setData(data).build());
    }

    private Notification notification() {
        // The notification posted under id 8, or null when none is shown.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(8);
    }

    @Test
    public void getAllMessagesStoresTheDriversMessagesOnceAndSetsInitialized() {
        // A refused fetch must not mark messages as initialized. Two fetches after allowing must
        // still store each message once.
        server.refuse("messages/get-all-app");
        fetched();
        assertFalse(prefs.getBoolean("msg_initialized", false));

        server.allow("messages/get-all-app");
        fetched();
        fetched();
        assertTrue(prefs.getBoolean("msg_initialized", false));
        List<MessageItem> stored = new MessageDbHelper(app).getAllForConversation(CONV);
        assertEquals(2, stored.size());
        assertEquals(FIRST, stored.get(0).getMessage());
        // The second stored message comes from central 201 and is still unread.
        assertEquals(201, stored.get(1).getIdUser());
        assertFalse(stored.get(1).isRead());
        assertEquals("101", server.posts("messages/get-all-app").get(0).get("user"));
    }

    @Test
    public void conversationListShowsTheLastMessageAndUnreadAndOpensTheChat() {
        // The list has one row for the conversation. Its preview is the last message and its badge
        // counts the two unread.
        fetched();
        MsgConvActivity conv = Robolectric.buildActivity(MsgConvActivity.class).setup().get();
        ListView list = conv.findViewById(R.id.convList);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Central Norte", ((TextView) row.findViewById(R.id.convTitle)).getText().toString());
        assertEquals(SECOND, ((TextView) row.findViewById(R.id.convMessage)).getText().toString());
        assertEquals("2", ((TextView) row.findViewById(R.id.convUnread)).getText().toString());

        // Clicking the row opens the chat for that conversation code.
        list.performItemClick(row, 0, 0);
        Intent opened = shadowOf(conv).getNextStartedActivity();
        assertEquals(MsgChatActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(CONV, opened.getStringExtra(MsgChatActivity.EXTRA_CONVERSATION_CODE));
    }

    @Test
    public void openChatShowsTheMessagesAndTellsTheServerTheyWereRead() {
        fetched();
        MsgChatActivity activity = openChat();
        assertEquals("Central Norte", activity.getSupportActionBar().getTitle().toString());
        // Opening the chat shows both messages and sends one receipt listing both ids joined by a
        // pipe. The server and local copies then read as read.
        await("both messages shown", () -> texts().equals(Arrays.asList(FIRST, SECOND)));
        await("read receipt", () -> server.posts("messages/inform-read").size() == 1);
        assertEquals("1|2", server.posts("messages/inform-read").get(0).get("ids_message_user_str"));
        for (Map<String, String> m : server.messages(CONV, 101)) assertEquals("1", m.get("read"));
        assertTrue(new MessageDbHelper(app).getForIdMessage(2).isRead());
    }

    @Test
    public void sentTextReachesTheServerAndShows() {
        fetched();
        MsgChatActivity activity = openChat();
        // The send is tested only after the two existing rows are shown, so the new text is the
        // third row.
        await("messages shown", () -> texts().size() == 2);
        ((EditText) activity.findViewById(R.id.text_enter)).setText("Sí, estoy disponible");
        activity.findViewById(R.id.text_send_button).performClick();

        await("shown", () -> texts().equals(Arrays.asList(FIRST, SECOND, "Sí, estoy disponible")));
        await("sent", () -> server.messages(CONV, 101).size() == 3);
        Map<String, String> sent = server.messages(CONV, 101).get(2);
        assertEquals("Sí, estoy disponible", sent.get("message"));
        assertEquals("101", sent.get("id_user"));
        // After sending, the input field is emptied.
        assertEquals("", ((EditText) activity.findViewById(R.id.text_enter)).getText().toString());
    }

    /** Holds the record button for ms; meanwhile the microphone fills the recorder's file. */
    private void hold(RecordButton button, long ms) throws Exception {
        // The file is written between press and release because recording starts on press.
        // Contents present at release are what gets uploaded.
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        Files.write(new File(app.getFilesDir(), "tmp.aac").toPath(), AUDIO);
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, 50, 10, 0));
    }

    @Test
    public void audioHeldOverASecondIsSentWithItsFileAndShorterIsNot() throws Exception {
        // Recording needs the audio permission, and the record button must be visible before it is
        // held.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        fetched();
        MsgChatActivity activity = openChat();
        RecordButton button = activity.findViewById(R.id.record_button);
        assertEquals(View.VISIBLE, button.getVisibility());

        // A 600 ms hold is under a second and sends nothing. A 1500 ms hold sends one audio.
        hold(button, 600);
        hold(button, 1500);
        await("audio sent", () -> server.posts("messages/send-audio-app").size() == 1);
        // After the looper is idle the post count is still one, so the short hold did not send
        // late either.
        waitIdle();
        assertEquals(1, server.posts("messages/send-audio-app").size());
        String name = server.posts("messages/send-audio-app").get(0).get("name");
        assertTrue(Arrays.equals(AUDIO, server.audio(name)));
        assertEquals("AUDIO", server.messages(CONV, 101).get(2).get("attachment_type"));
        // The sent audio is also kept locally as msg plus the server's file name. The text field
        // is shown again after recording.
        assertTrue(new File(app.getFilesDir(), "msg" + name).exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_enter).getVisibility());
        await("audio row", () -> rows().size() == 3);
        // The new audio row, third oldest, offers its play button because the file is already
        // local.
        assertEquals(View.VISIBLE, content(rows().get(2)).findViewById(R.id.audio_play).getVisibility());
    }

    /** The host's microphone, held by another app or a call. */
    @Implements(MediaRecorder.class)
    public static class BusyMicrophone extends ShadowMediaRecorder {
        @Implementation
        protected void start() {
            throw new IllegalStateException("start failed.");
        }
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void busyMicrophoneSaysRecordingFailedAndSendsNothing() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        RecordButton button = openChat().findViewById(R.id.record_button);
        // The file is there from the start, so nothing being sent shows the failed start stopped
        // the send, not a missing file.
        Files.write(new File(app.getFilesDir(), "tmp.aac").toPath(), AUDIO); // a short hold's, never sent
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        // The failure toast shows on press, before release.
        assertEquals(app.getString(R.string.msg_audio_record_failed), ShadowToast.getTextOfLatestToast());
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, 50, 10, 0));
        waitIdle();
        assertTrue(server.posts("messages/send-audio-app").isEmpty());
    }

    @Test
    public void receivedMessageIsStoredAndNotifiedAndInTheOpenChatShownAndRead() {
        fetched();
        // A push for the open conversation while no chat is shown is stored unread. It notifies
        // with the conversation title and an intent that reopens this conversation.
        Map<String, String> push = server.messagePush(101, CONV, 201, "¿Llega a tiempo?");
        deliver(push);
        MessageItem stored = new MessageDbHelper(app).getForIdMessage(Long.parseLong(push.get("id_message")));
        assertEquals("¿Llega a tiempo?", stored.getMessage());
        assertFalse(stored.isRead());
        Notification n = notification();
        assertEquals("Central Norte", shadowOf(n).getContentTitle().toString());
        assertEquals(CONV, shadowOf(n.contentIntent).getSavedIntent().getStringExtra(MsgChatActivity.EXTRA_CONVERSATION_CODE));

        // Opening the chat removes the notification. Later pushes to the open chat show at once
        // without notifying, and are reported read one id per receipt.
        openChat();
        assertNull(notification());
        await("first receipt", () -> server.posts("messages/inform-read").size() == 1);
        push = server.messagePush(101, CONV, 201, "Responda, por favor");
        deliver(push);
        assertNull(notification());
        await("shown at once", () -> texts().size() == 4 && texts().get(3).equals("Responda, por favor"));
        await("second receipt", () -> server.posts("messages/inform-read").size() == 2);
        assertEquals(push.get("id_message"), server.posts("messages/inform-read").get(1).get("ids_message_user_str"));
    }

    @Test
    public void receivedAudioIsDownloadedThenPlayed() {
        // The audio push arrives before any fetch, so the chat holds only this one row.
        Map<String, String> push = server.audioMessagePush(101, CONV, 201, "201_1.aac", AUDIO);
        deliver(push);
        openChat();
        await("audio row", () -> rows().size() == 1);
        View row = content(rows().get(0));
        // Before download the row shows the not-saved state and hides play.
        assertEquals(View.VISIBLE, row.findViewById(R.id.audio_unsaved).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.audio_play).getVisibility());

        // Download asks the server by file name, marks the attachment downloaded, and then shows
        // play.
        row.findViewById(R.id.audio_download).performClick();
        await("downloaded", () -> content(rows().get(0)).findViewById(R.id.audio_play).getVisibility() == View.VISIBLE);
        assertTrue(new MessageDbHelper(app).getForIdMessage(Long.parseLong(push.get("id_message"))).isAttachmentDownloaded());
        assertEquals("201_1.aac", server.posts("messages/download-audio").get(0).get("name"));

        View play = content(rows().get(0)).findViewById(R.id.audio_play);
        // Pressing play hides play and shows the playing indicator.
        play.performClick();
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(View.VISIBLE, content(rows().get(0)).findViewById(R.id.audio_playing).getVisibility());

        // leaving the chat while it plays frees its players
        MediaPlayer playing = ReflectionHelpers.getField(chat.get(), "mMsgAudio");
        MediaPlayer sound = ReflectionHelpers.getField(chat.get(), "mMsgReceivedSound");
        closeChat();
        // Cleared so the teardown does not destroy the chat again.
        chat = null;
        // Both the message player and the received-sound player reach END, so destroying the chat
        // released them.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
    }

    @Test
    public void chatDateIsTheHourTodayAndTheDateOtherwise() {
        SimpleDateFormat hour = new SimpleDateFormat("HH:mm");
        SimpleDateFormat dayHour = new SimpleDateFormat("dd/MM HH:mm");
        Date now = new Date();
        // Yesterday is 24 hours back. yearAgo keeps today's day of year in the previous year,
        // which checks that the year is compared and not just the day.
        Date yesterday = new Date(now.getTime() - 24 * 3600_000L);
        Calendar sameDay = Calendar.getInstance();
        sameDay.add(Calendar.YEAR, -1);
        sameDay.set(Calendar.DAY_OF_YEAR, Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
        Date yearAgo = sameDay.getTime();
        assertEquals(hour.format(now), MessageHelper.getMsgChatDate(app, now, hour, dayHour));
        assertEquals(dayHour.format(yesterday), MessageHelper.getMsgChatDate(app, yesterday, hour, dayHour));
        assertEquals(dayHour.format(yearAgo), MessageHelper.getMsgChatDate(app, yearAgo, hour, dayHour));
        // A null date gives an empty string.
        assertEquals("", MessageHelper.getMsgChatDate(app, null, hour, dayHour));
    }

    @Test
    public void tickShowsTheFurthestStateReached() {
        MessageItem m = new MessageItem();
        // A new item shows the sent tick. Each setter moves it forward: some read and some
        // received give received, all received gives received_all, and all read gives read.
        assertEquals(R.drawable.ic_tick_sent, MessageHelper.getTickResource(m));
        m.setReadSome(true);
        assertEquals(R.drawable.ic_tick_received, MessageHelper.getTickResource(m));
        m.setReadSome(false);
        m.setReceivedSome(true);
        assertEquals(R.drawable.ic_tick_received, MessageHelper.getTickResource(m));
        m.setReceivedAll(true);
        assertEquals(R.drawable.ic_tick_received_all, MessageHelper.getTickResource(m));
        m.setReadAll(true);
        assertEquals(R.drawable.ic_tick_read, MessageHelper.getTickResource(m));
    }
}
