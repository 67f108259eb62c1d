package com.norradex.chofer.helper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.norradex.chofer.R;

public class NotificationHelper {

    public static final String CHANNEL_ID = "chofer_channel";

    /**
     * The app's one notification channel (high importance), created on Android O and later
     * (creating it again changes nothing). Returns its id for NotificationCompat.Builder.
     */
    public static String createChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }
        return CHANNEL_ID;
    }
}
