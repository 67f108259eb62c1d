package com.norradex.chofer.helper;

import android.content.Context;

import com.norradex.chofer.R;
import com.norradex.chofer.db.MessageItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MessageHelper {

    /**
     * A chat row's date: the hour alone for today, the date and hour otherwise; "" for no date.
     */
    public static String getMsgChatDate(Context context, Date date, SimpleDateFormat hourOnly, SimpleDateFormat dateHour) {
        if (date == null) return "";
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        boolean today = now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
        return today ? hourOnly.format(date) : dateHour.format(date);
    }

    /**
     * The tick of a sent message: read by all, received by all, received (or read) by some, or
     * only sent.
     */
    public static int getTickResource(MessageItem messageItem) {
        if (messageItem.isReadAll()) return R.drawable.ic_tick_read;
        if (messageItem.isReceivedAll()) return R.drawable.ic_tick_received_all;
        if (messageItem.isReceivedSome() || messageItem.isReadSome()) return R.drawable.ic_tick_received;
        return R.drawable.ic_tick_sent;
    }
}
