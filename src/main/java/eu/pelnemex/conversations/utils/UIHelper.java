package eu.pelnemex.conversations.utils;

import android.content.Context;
import android.text.format.DateUtils;

import eu.pelnemex.conversations.entities.Message;

public final class UIHelper {

    private UIHelper() {
    }

    /**
     * "N minutes ago" within the last hour, the time of day for today, else date and time.
     */
    public static String readableTimeDifferenceFull(Context context, long time) {
        long now = System.currentTimeMillis();
        if (now - time < DateUtils.HOUR_IN_MILLIS && now >= time) {
            return DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS).toString();
        }
        int flags = DateUtils.FORMAT_SHOW_TIME;
        if (!DateUtils.isToday(time)) {
            flags |= DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
        }
        return DateUtils.formatDateTime(context, time, flags);
    }

    /**
     * What the message's file is, from its mime type: "video", "image", ... or "file".
     */
    public static String getFileDescriptionString(Context context, Message message) {
        String mime = message.getMimeType();
        if (mime == null || mime.indexOf('/') <= 0) {
            return "file";
        }
        return mime.startsWith("application/") ? "file" : mime.substring(0, mime.indexOf('/'));
    }
}
