/*
 * Builds and posts Android notifications for incoming messages, one per conversation. The owner
 * passes in the foreground state and the open conversation through the setters, and push reads
 * both to decide whether to show anything. clear and setOpenConversation remove a conversation's
 * notification using the same id that push derives.
 */
package eu.pelnemex.conversations.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.common.util.MessageNotificationBuilder;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.ui.friends.StartActivity;

/**
 * One notification per conversation for received messages, unless the app is in the foreground or
 * that conversation is open. A tap starts StartActivity with the extra "conversationUuid".
 */
public class NotificationService {

    private static final String CHANNEL_ID = "messages";

    private final Context context;
    private boolean inForeground;
    /**
     * Compared by reference in push, so only this exact Conversation object suppresses
     * notifications.
     */
    private Conversation openConversation;

    public NotificationService(Context context) {
        this.context = context;
    }

    public void setIsInForeground(boolean inForeground) {
        this.inForeground = inForeground;
    }

    /**
     * The conversation on screen (null for none); its notification is removed.
     */
    public void setOpenConversation(Conversation conversation) {
        this.openConversation = conversation;
        if (conversation != null) {
            clear(conversation);
        }
    }

    public void push(Message message) {
        Conversation conversation = message.getConversation();
        // A message arriving while the app is in the foreground is dropped, not deferred; a
        // message with no conversation is ignored.
        if (inForeground || conversation == null || conversation == openConversation) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        MessageNotificationBuilder builder = new MessageNotificationBuilder(context);
        // From API 26 every notification needs a channel; creating a channel that already exists
        // with the same id does not add a second one.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder.setChannelId(CHANNEL_ID);
        }
        // The same id serves as notification id and PendingIntent request code, so a new message
        // replaces the conversation's previous notification and FLAG_UPDATE_CURRENT refreshes that
        // intent's extras.
        int id = notificationId(conversation);
        builder.setUid(id);
        Intent intent = new Intent(context, StartActivity.class);
        intent.putExtra("conversationUuid", conversation.getUuid());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE exists only from API 23, so older systems get FLAG_UPDATE_CURRENT alone.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        // A non-empty out-of-band type is shown in place of the body.
        String text = message.getOobType().isEmpty() ? message.getBody() : message.getOobType();
        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(conversation.getName())
                .setContentText(text)
                .setNumber(conversation.getUnReadCount())
                .setWhen(message.getTimeSent())
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, intent, flags));
        manager.notify(id, builder.build());
    }

    public void clear(Conversation conversation) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(notificationId(conversation));
        }
    }

    /**
     * Derived from the uuid's String hash, so it stays the same for a conversation across calls
     * and restarts.
     */
    private static int notificationId(Conversation conversation) {
        return conversation.getUuid().hashCode();
    }
}
