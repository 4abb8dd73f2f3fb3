/*
 * Extends the support-library notification builder so each builder also carries an integer id,
 * which stays at -1 until setUid assigns one.
 */
package eu.pelnemex.conversations.common.util;

import android.content.Context;
import android.support.v4.app.NotificationCompat;

public class MessageNotificationBuilder extends NotificationCompat.Builder {
    public static final int UNDEFINE_NOTIFICATION_ID = -1;

    private int uid = UNDEFINE_NOTIFICATION_ID;

    public void setUid(int uid) {
        this.uid = uid;
    }

    public int getUid() {
        return this.uid;
    }

    public MessageNotificationBuilder(Context context) {
        super(context);
    }
}
