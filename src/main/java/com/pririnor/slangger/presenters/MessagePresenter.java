package com.pririnor.slangger.presenters;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.pririnor.slangger.entities.Message;

import java.util.Date;

/**
 * Formats messages for display.
 */
public class MessagePresenter {

    /**
     * The time for a message sent today, its date otherwise, both in the user's format.
     */
    public static String getPrettyDate(Context pContext, Message pMessage) {
        final Date date = pMessage.getDate();
        if (DateUtils.isToday(date.getTime())) {
            return DateFormat.getTimeFormat(pContext).format(date);
        }
        return DateFormat.getDateFormat(pContext).format(date);
    }
}
