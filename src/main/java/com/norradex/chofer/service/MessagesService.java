/*
 * Receives Firebase data pushes and keeps a local chat store. onMessageReceived reads the "type"
 * key and hands trip pushes to TripHelper and "message" pushes to messageReceived. messageReceived
 * stores the message, may download its audio, notifies it and posts EventBus events. The static
 * send, download, read and fetch methods are called from elsewhere in the app and share
 * storeMessage and updateConversation, so every stored message also refreshes its row in the
 * conversation table. Every server post carries the driver's user id and device_id from the
 * default SharedPreferences.
 */
package com.norradex.chofer.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.norradex.chofer.R;
import com.norradex.chofer.activity.CloseEnterActivity;
import com.norradex.chofer.activity.MsgChatActivity;
import com.norradex.chofer.db.ConversationDbHelper;
import com.norradex.chofer.db.ConversationItem;
import com.norradex.chofer.db.MessageDbHelper;
import com.norradex.chofer.db.MessageItem;
import com.norradex.chofer.helper.AppConstantHost;
import com.norradex.chofer.helper.EventConversationChanged;
import com.norradex.chofer.helper.EventMessageReceived;
import com.norradex.chofer.helper.InstallationIdHelper;
import com.norradex.chofer.helper.LogHelper;
import com.norradex.chofer.helper.NotificationHelper;
import com.norradex.chofer.helper.RegisterHelperKt;
import com.norradex.chofer.helper.ServerDirectPost;
import com.norradex.chofer.helper.ServerPost;
import com.norradex.chofer.helper.TripHelper;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's push receiver. Each data message carries a "type" key that picks the TripHelper call
 * or the chat job it is for. The statics are the chat's own jobs: sending, fetching, downloading
 * and marking messages read, kept in Message.db and Conversation.db.
 */
public class MessagesService extends FirebaseMessagingService {

    private static final String TAG = "MessagesService";

    // Notification id of incoming chat messages; MsgChatActivity cancels it on resume.
    public static final int NOTIFICATION_ID = 8;
    private static final String ATTACHMENT_AUDIO = "AUDIO";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String type = data.get("type");
        LogHelper.getInstance(this).logInfo(TAG, "onMessageReceived", "Type: " + type);
        // A push without a type has already been logged as null and is dropped.
        if (type == null) {
            return;
        }
        // Any RuntimeException from a handler, such as a NumberFormatException from a non-numeric
        // trip_id in getLong, is logged here instead of propagating out of the callback.
        try {
            switch (type) {
                case "new_trip":
                    TripHelper.acceptTrip(this, data);
                    break;
                case "test_trip":
                    TripHelper.startTestTrip(this, data);
                    break;
                case "ping":
                    TripHelper.startTripIfOpenAndServiceNotRunning(this, getLong(data, "trip_id"), false);
                    break;
                case "schedule":
                    TripHelper.newScheduleNotification(this, data);
                    break;
                case "alert":
                    TripHelper.newCustomNotification(this, data);
                    break;
                case "confirmation":
                    TripHelper.newCustomConfirmation(this, data);
                    break;
                case "refresh_trip":
                    TripHelper.refreshTripIfOpen(this, getLong(data, "trip_id"), data.get("trip_obj"), data.get("params_obj"),
                            data.get("route_obj"), data.get("price_list"), data.get("price_list2"));
                    break;
                case "update_trip":
                    TripHelper.updateTrip(this, getLong(data, "trip_id"), data.get("trip_obj"), data.get("params_obj"),
                            data.get("route_obj"), data.get("price_list"), data.get("price_list2"));
                    break;
                case "signed":
                    // tripId is parsed once and given first to TripHelper.setSigned, then to the
                    // activity's static handler together with the push's code.
                    long tripId = getLong(data, "trip_id");
                    TripHelper.setSigned(this, tripId);
                    CloseEnterActivity.processSignedNotification(tripId, data.get("code"));
                    break;
                case "finish_trip":
                    TripHelper.finishOngoingTrip(this, getLong(data, "trip_id"));
                    break;
                case "stop_current":
                    TripHelper.confirmStopCurrent(this);
                    break;
                case "message":
                    // The whole data map becomes the message JSON, so a push is read with the same
                    // keys as an item of messages/get-all-app.
                    messageReceived(this, new JSONObject(data));
                    break;
                default:
                    LogHelper.getInstance(this).logWarning(TAG, "onMessageReceived", "Unknown type: " + type);
            }
        } catch (RuntimeException e) {
            LogHelper.getInstance(this).logError(TAG, "onMessageReceived", e);
        }
    }

    /**
     * A new token is registered only for a logged-in driver; before the login, RegisterActivityKt
     * registers the token itself.
     */
    @Override
    public void onNewToken(String token) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        if (sharedPref.getInt("user", 0) == 0) {
            LogHelper.getInstance(this).logInfo(TAG, "onNewToken", "No user logged in");
            return;
        }
        LogHelper.getInstance(this).logInfo(TAG, "onNewToken", "Registering new token");
        RegisterHelperKt.INSTANCE.register(this, InstallationIdHelper.id(this), token, getPackageName());
    }

    private static long getLong(Map<String, String> data, String key) {
        String value = data.get(key);
        // A missing or empty value gives 0; e.g. "57" gives 57 and "" gives 0, while "abc" throws
        // NumberFormatException to the caller.
        return (value == null || value.equals("")) ? 0 : Long.parseLong(value);
    }

    /**
     * Stores a pushed chat message, notifies it unless its chat is in front, and tells the open
     * screens. An audio is downloaded at once when audio_immediate_notification is on, so the chat
     * can play it.
     */
    private static void messageReceived(Context context, JSONObject json) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        MessageItem messageItem = storeMessage(context, sharedPref, json);
        // Null means the id_message was already in Message.db, e.g. a push for a message that
        // getAllMessages had already fetched, so nothing is notified or posted twice.
        if (messageItem == null) {
            LogHelper.getInstance(context).logInfo(TAG, "messageReceived", "Already stored: " + json.optLong("id_message"));
            return;
        }
        String conversationCode = messageItem.getConversationCode();
        LogHelper.getInstance(context).logInfo(TAG, "messageReceived", "Conversation: " + conversationCode);
        // msg_just_received holds the conversation code of the latest newly stored message and is
        // overwritten by each one.
        sharedPref.edit().putString("msg_just_received", conversationCode).apply();

        boolean isAudio = ATTACHMENT_AUDIO.equals(messageItem.getAttachmentType());
        // Stays 0 unless the audio is downloaded here, in which case it carries the message's
        // local id in the event.
        long audioToPlayMsgId = 0;
        if (isAudio && sharedPref.getBoolean("audio_immediate_notification", false)) {
            // downloadAudio blocks on the network; a failed download leaves the message stored but
            // not marked downloaded, and the notification is still shown.
            if (downloadAudio(context, messageItem)) {
                audioToPlayMsgId = messageItem.getId();
            }
        }

        // Only the chat currently open in MsgChatActivity suppresses the notification; any other
        // conversation, or no open chat, gets one.
        if (!conversationCode.equals(MsgChatActivity.getCurrentConversationCode())) {
            showMessageNotification(context, messageItem);
        }

        // Both events are posted only after the message and its conversation are stored, the
        // message event first.
        EventBus.getDefault().post(new EventMessageReceived(false,
                isAudio ? EventMessageReceived.SOUND_AUDIO : EventMessageReceived.SOUND_TEXT, audioToPlayMsgId));
        postConversationChanged(conversationCode);
    }

    private static void showMessageNotification(Context context, MessageItem messageItem) {
        Intent intent = new Intent(context, MsgChatActivity.class);
        intent.putExtra(MsgChatActivity.EXTRA_CONVERSATION_CODE, messageItem.getConversationCode());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its extra is
        // replaced by the latest message's conversation code.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String title = messageItem.getConversationTitle();
        // An empty or missing conversation title falls back to the sender's user name.
        if (title == null || title.equals("")) {
            title = messageItem.getUserName();
        }
        // An audio message shows a fixed string resource instead of its message text.
        String text = ATTACHMENT_AUDIO.equals(messageItem.getAttachmentType())
                ? context.getString(R.string.service_msg_audio_received) : messageItem.getMessage();

        String channelId = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? NotificationHelper.createChannel(context) : "";
        // setSound takes effect below Android O; on O and later the sound comes from the channel
        // that NotificationHelper creates.
        Notification notification = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(title)
                .setTicker(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_stat_ic_notification)
                .setColor(ContextCompat.getColor(context, R.color.action_bar_primary))
                .setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/messages_low"))
                .setOngoing(false)
                .setContentIntent(pIntent)
                .setAutoCancel(true).build();

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every chat notification shares NOTIFICATION_ID, so a new message replaces the previous
        // one instead of stacking.
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    private static void postConversationChanged(String conversationCode) {
        EventBus.getDefault().post(new EventConversationChanged(conversationCode));
    }

    /**
     * Stores a server message (message JSON: a push's data or an item of messages/get-all-app)
     * and brings its conversation up to date. Returns null when that id_message is already stored.
     */
    private static MessageItem storeMessage(Context context, SharedPreferences sharedPref, JSONObject json) {
        MessageDbHelper messageDbHelper = new MessageDbHelper(context);
        // A missing id_message reads as 0; the duplicate check compares the server id alone.
        long idMessage = json.optLong("id_message");
        if (messageDbHelper.getForIdMessage(idMessage) != null) {
            return null;
        }

        MessageItem messageItem = new MessageItem();
        messageItem.setIdMessage(idMessage);
        messageItem.setIdMessageUser(json.optLong("id_message_user"));
        messageItem.setIdUser(json.optLong("id_user"));
        messageItem.setUserName(json.optString("user_name"));
        messageItem.setConversationCode(json.optString("conversation_code"));
        messageItem.setConversationTitle(json.optString("conversation_title"));
        messageItem.setMessage(json.optString("message"));
        messageItem.setAttachmentType(json.optString("attachment_type"));
        messageItem.setAttachmentName(json.optString("attachment_name"));
        messageItem.setSentFrom(json.optString("sent_from"));
        messageItem.setOngoingIdViaje(json.optString("ongoing_id_viaje"));
        // The server's "yyyy-MM-dd HH:mm:ss" time serves as both the message and the sent time,
        // while the received time is the local clock.
        Date datetime = parseDate(json.optString("datetime"));
        messageItem.setDatetime(datetime);
        messageItem.setDatetimeSent(datetime);
        messageItem.setDatetimeReceived(new Date());
        messageItem.setItsFromMyTeam(json.optInt("its_from_my_team") == 1);
        // its_from_my_team and read count as true only when they are 1; any other value, or a
        // missing key read as 0, is false. A message that arrives already read gets the local time
        // as its read time.
        boolean read = json.optInt("read") == 1;
        messageItem.setRead(read);
        if (read) {
            messageItem.setDatetimeRead(new Date());
        }

        // The id returned by addUpdateItem is stored on the item, which the conversation update
        // and later calls such as downloadAudio receive.
        messageItem.setId(messageDbHelper.addUpdateItem(messageItem));
        updateConversation(context, sharedPref, messageDbHelper, messageItem);
        return messageItem;
    }

    private static Date parseDate(String datetime) {
        try {
            // SimpleDateFormat is not thread-safe, so a new one is made per call; it parses in the
            // device's default time zone. An empty or malformed string (optString gives "" for a
            // missing key) throws ParseException and yields the current time.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(datetime);
        } catch (ParseException e) {
            return new Date();
        }
    }

    private static void updateConversation(Context context, SharedPreferences sharedPref, MessageDbHelper messageDbHelper, MessageItem messageItem) {
        ConversationDbHelper conversationDbHelper = new ConversationDbHelper(context);
        long userId = sharedPref.getInt("user", 0);
        ConversationItem conversationItem = conversationDbHelper.getForConversation(messageItem.getConversationCode());
        // The first message of an unknown conversation creates its row, passing 1 for an unread
        // message and 0 for a read one; a known conversation is updated from the new message.
        if (conversationItem == null) {
            conversationItem = messageDbHelper.newConversationItem(userId, messageItem, messageItem.isRead() ? 0 : 1);
        } else {
            conversationItem = messageDbHelper.updateConversationItem(conversationItem, userId, messageItem);
        }
        conversationDbHelper.addUpdateItem(conversationItem);
    }

    /**
     * A message of the driver's own, already read, stored in its conversation before it is sent.
     */
    private static MessageItem newOwnMessage(Context context, SharedPreferences sharedPref, String conversationCode, String text) {
        // One timestamp serves as the message, sent and read time; no id_message or
        // id_message_user is set on an own message.
        Date now = new Date();
        MessageItem messageItem = new MessageItem();
        messageItem.setIdUser(sharedPref.getInt("user", 0));
        messageItem.setUserName(sharedPref.getString("name", ""));
        messageItem.setConversationCode(conversationCode);
        messageItem.setConversationTitle(getConversationTitle(context, conversationCode));
        messageItem.setMessage(text);
        messageItem.setAttachmentType("");
        messageItem.setAttachmentName("");
        messageItem.setSentFrom("");
        messageItem.setOngoingIdViaje("");
        messageItem.setDatetime(now);
        messageItem.setDatetimeSent(now);
        messageItem.setRead(true);
        messageItem.setDatetimeRead(now);
        return messageItem;
    }

    /**
     * Unlike storeMessage, no duplicate check by id_message is made before the item is written.
     */
    private static void storeOwnMessage(Context context, SharedPreferences sharedPref, MessageItem messageItem) {
        MessageDbHelper messageDbHelper = new MessageDbHelper(context);
        messageItem.setId(messageDbHelper.addUpdateItem(messageItem));
        updateConversation(context, sharedPref, messageDbHelper, messageItem);
    }

    public static void sendTextMessage(Context context, String conversationCode, String text) {
        LogHelper.getInstance(context).logInfo(TAG, "sendTextMessage", "Conversation: " + conversationCode);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        MessageItem messageItem = newOwnMessage(context, sharedPref, conversationCode, text);
        // The message is stored and its conversation updated before the server post is made.
        storeOwnMessage(context, sharedPref, messageItem);

        HashMap<String, String> postData = new HashMap<>();
        postData.put("user", String.valueOf(sharedPref.getInt("user", 0)));
        postData.put("device_id", sharedPref.getString("device_id", ""));
        postData.put("conversation_code", conversationCode);
        postData.put("message", text);
        ServerPost.post(context, AppConstantHost.getHost(context, "messages/send-text-app"), postData);

        // An own message posts only the conversation event, not EventMessageReceived.
        postConversationChanged(conversationCode);
    }

    /**
     * Takes the recording MsgChatActivity left in tmp.aac; the queue attaches the file
     * "msg" + name when it sends messages/send-audio-app.
     */
    public static void sendAudioMessage(Context context, String conversationCode) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Example: user 42 at time 1234 ms gives the name "42_1234.aac" and the file
        // "msg42_1234.aac"; the server is sent the name without the prefix.
        String name = sharedPref.getInt("user", 0) + "_" + new Date().getTime() + ".aac";
        File tmpFile = new File(context.getFilesDir(), "tmp.aac");
        // renameTo fails when no tmp.aac exists, and then nothing is stored or posted; a
        // successful rename also leaves no tmp.aac behind for the next recording.
        if (!tmpFile.renameTo(new File(context.getFilesDir(), "msg" + name))) {
            LogHelper.getInstance(context).logWarning(TAG, "sendAudioMessage", "No recording to send");
            return;
        }
        LogHelper.getInstance(context).logInfo(TAG, "sendAudioMessage", "Conversation: " + conversationCode + ", name: " + name);

        MessageItem messageItem = newOwnMessage(context, sharedPref, conversationCode, "");
        messageItem.setAttachmentType(ATTACHMENT_AUDIO);
        messageItem.setAttachmentName(name);
        // The file already sits where downloadAudio would write it, so the message is marked
        // downloaded.
        messageItem.setAttachmentDownloaded(true);
        storeOwnMessage(context, sharedPref, messageItem);

        HashMap<String, String> postData = new HashMap<>();
        postData.put("user", String.valueOf(sharedPref.getInt("user", 0)));
        postData.put("device_id", sharedPref.getString("device_id", ""));
        postData.put("conversation_code", conversationCode);
        postData.put("name", name);
        ServerPost.post(context, AppConstantHost.getHost(context, "messages/send-audio-app"), postData);

        postConversationChanged(conversationCode);
    }

    /**
     * Synchronous: call it off the main thread. Writes the audio to "msg" + attachment name in the
     * files dir and marks the stored message downloaded.
     */
    public static boolean downloadAudio(Context context, MessageItem messageItem) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        HashMap<String, String> postData = new HashMap<>();
        postData.put("user", String.valueOf(sharedPref.getInt("user", 0)));
        postData.put("device_id", sharedPref.getString("device_id", ""));
        postData.put("name", messageItem.getAttachmentName());

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(AppConstantHost.getHost(context, "messages/download-audio")).openConnection();
            // Connecting waits up to 15 s and each read up to 30 s; a timeout is an IOException
            // and returns false.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream os = conn.getOutputStream();
            // The body is form-encoded by ServerPost.getPostDataString from the user, device id
            // and attachment name.
            os.write(ServerPost.getPostDataString(postData).getBytes("UTF-8"));
            os.close();

            // Any status other than 200 returns false without writing a file, and the finally
            // block still disconnects.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LogHelper.getInstance(context).logWarning(TAG, "downloadAudio", "HTTP " + conn.getResponseCode() + " for " + messageItem.getAttachmentName());
                return false;
            }
            InputStream is = conn.getInputStream();
            // The whole response is buffered in memory before the file is opened, so a read
            // failure leaves any earlier file with that name untouched.
            ByteArrayOutputStream audio = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = is.read(buffer)) != -1) {
                audio.write(buffer, 0, read);
            }
            is.close();

            // The name follows the same "msg" + attachment name rule as sendAudioMessage, so sent
            // and received audios share one naming scheme.
            FileOutputStream fos = new FileOutputStream(new File(context.getFilesDir(), "msg" + messageItem.getAttachmentName()));
            fos.write(audio.toByteArray());
            fos.close();
        } catch (IOException e) {
            LogHelper.getInstance(context).logError(TAG, "downloadAudio", e);
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        // The message is marked downloaded only after the file was written, and the updated item
        // is saved again.
        messageItem.setAttachmentDownloaded(true);
        new MessageDbHelper(context).addUpdateItem(messageItem);
        return true;
    }

    public static String getConversationTitle(Context context, String conversationCode) {
        // Falls back to the code itself when there is no conversation row or its title is empty; a
        // null code gives "".
        if (conversationCode == null) {
            return "";
        }
        ConversationItem conversationItem = new ConversationDbHelper(context).getForConversation(conversationCode);
        if (conversationItem != null && conversationItem.getConversationTitle() != null
                && !conversationItem.getConversationTitle().equals("")) {
            return conversationItem.getConversationTitle();
        }
        return conversationCode;
    }

    /**
     * Local only: MsgChatActivity tells the server once (messages/inform-read) for all the
     * messages it marked. The conversation keeps showing its latest message.
     */
    public static void updateMessageRead(ConversationDbHelper conversationDbHelper, MessageDbHelper messageDbHelper, SharedPreferences sharedPref, MessageItem messageItem) {
        messageItem.setRead(true);
        messageItem.setDatetimeRead(new Date());
        messageDbHelper.addUpdateItem(messageItem);

        ConversationItem conversationItem = conversationDbHelper.getForConversation(messageItem.getConversationCode());
        if (conversationItem != null) {
            // The conversation's latest message is looked up by its stored id; when that row is
            // not found, the message just marked stands in.
            MessageItem lastMessageItem = messageDbHelper.get(conversationItem.getMessageItemId());
            if (lastMessageItem == null) {
                lastMessageItem = messageItem;
            }
            long userId = sharedPref.getInt("user", 0);
            conversationDbHelper.addUpdateItem(messageDbHelper.updateConversationItemRead(conversationItem, userId, lastMessageItem));
        }
    }

    /**
     * Synchronous (the web app calls it from a background task): fetches the driver's messages,
     * stores the ones not yet stored and sets msg_initialized once the server answered.
     */
    public static void getAllMessages(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        HashMap<String, String> postData = new HashMap<>();
        postData.put("user", String.valueOf(sharedPref.getInt("user", 0)));
        postData.put("device_id", sharedPref.getString("device_id", ""));
        try {
            JSONObject json = ServerDirectPost.performPost(AppConstantHost.getHost(context, "messages/get-all-app"), postData, context);
            // A null answer or success false returns before msg_initialized is set, so the flag
            // stays false until a fetch succeeds.
            if (json == null || !json.getBoolean("success")) {
                LogHelper.getInstance(context).logWarning(TAG, "getAllMessages", "No answer");
                return;
            }
            JSONArray messages = json.getJSONArray("messages");
            int stored = 0;
            // storeMessage skips messages already stored, so stored counts only new ones; e.g. 5
            // received with 3 already known logs "Received: 5, stored: 2". Fetched messages raise
            // no notification and post no events.
            for (int i = 0; i < messages.length(); i++) {
                if (storeMessage(context, sharedPref, messages.getJSONObject(i)) != null) {
                    stored++;
                }
            }
            sharedPref.edit().putBoolean("msg_initialized", true).apply();
            LogHelper.getInstance(context).logInfo(TAG, "getAllMessages", "Received: " + messages.length() + ", stored: " + stored);
        } catch (IOException | JSONException e) {
            LogHelper.getInstance(context).logError(TAG, "getAllMessages", e);
        }
    }
}
