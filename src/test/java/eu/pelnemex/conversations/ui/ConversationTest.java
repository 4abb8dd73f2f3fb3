package eu.pelnemex.conversations.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.waynell.videolist.widget.TextureVideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Predicate;

import eu.pelnemex.conversations.Host;
import eu.pelnemex.conversations.R;
import eu.pelnemex.conversations.common.util.ConversationApplication;
import eu.pelnemex.conversations.common.util.MultiCallbackUploadTask;
import eu.pelnemex.conversations.common.util.TransferTsManager;
import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.model.own.UploadInfo;
import eu.pelnemex.conversations.persistance.DatabaseBackend;
import eu.pelnemex.conversations.ui.adapter.MessageRecyclerAdapter;
import eu.pelnemex.conversations.ui.fragment.MessagesFragment;
import eu.pelnemex.conversations.ui.friends.ContactDetailsActivity;
import eu.pelnemex.conversations.ui.friends.StartActivity;
import eu.pelnemex.conversations.xml.Element;
import eu.pelnemex.conversations.xmpp.OnUpdateBlocklist;
import eu.pelnemex.conversations.xmpp.XmppConnection;
import eu.pelnemex.conversations.xmpp.jid.Jid;

import static eu.pelnemex.conversations.Host.api;
import static eu.pelnemex.conversations.Host.register;
import static eu.pelnemex.conversations.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 9-12, 16-19, 21: A is the app's account (signed up through its screens), B a friend made over HTTP who talks
 * XMPP through the app's own XmppConnection; both through the backend replacement and prosody.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {
    private static final String OOB = "jabber:x:oob";
    private Application app;
    private MainActivity main;
    private Account me;
    private Peer bob;

    @Before
    public void signUpAAndBefriendB() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.boot(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        main = (MainActivity) Host.signUp(Host.next(start, 20000), Host.newMobile(), "abc12345", "Alice");
        me = ConversationApplication.currentAccount;
        assertTrue(waitFor(() -> me.getStatus() == Account.State.ONLINE, 20000));
        bob = new Peer("Bob");
        api("/contact/add", me.getPassword(), "id", bob.id, "message", "hi");
        api("/contact/confirm", bob.token, "id", me.getUserInfo().getId());
        main.requestContactInfoListFromServer();
        assertTrue(waitFor(() -> main.getConversationApplication().getContactManager()
                .findContactInfoByJid(me, bob.jid) != null, 20000));
    }

    @After
    public void disconnect() {
        if (bob != null) {
            bob.connection.disconnect(true);
        }
    }

    /** The path: A sends B a recorded video; B's reply shows unread in A's grid, plays, and is deleted for good. */
    @Test
    public void videoToAFriendIsSentAndTheReplyIsUnreadPlaysAndIsDeleted() throws Exception {
        // the confirmation notice raised the add-contact count
        assertEquals("1", main.getConversationApplication().getAddContactUnreadCount());
        ActivityController<ConversationActivity> chat = open();
        Conversation conversation = chat.get().getSelectedConversation();

        // job 12 (sending half): a recorded playlist handed to request 775 goes out as an OOB message
        Message sent = sendVideo(chat.get(), true);
        assertTrue(waitFor(() -> sent.getStatus() == Message.STATUS_SEND, 30000));
        Element received = bob.await(m -> isVideo(m));
        Element oob = received.findChild("x", OOB);
        UploadInfo info = UploadInfo.fromJson(oob.findChildContent("url"));
        assertEquals("m3u8", info.getType());
        assertFalse(oob.findChildContent("preview").isEmpty());
        // job 17: B's receipt marks it delivered
        Element receipt = new Element("message").setAttribute("to", me.getJid().toString());
        receipt.addChild("received", "urn:xmpp:receipts").setAttribute("id", received.getAttribute("id"));
        bob.send(receipt);
        assertTrue(waitFor(() -> sent.getStatus() == Message.STATUS_SEND_RECEIVED, 20000));
        chat.pause().stop().destroy();

        // job 9: B answers with the video; A's grid shows the conversation with one unread
        bob.sendVideo(me, oob, 0);
        RecyclerView grid = (RecyclerView) main.findViewById(R.id.conversations_recycler_view);
        assertTrue(waitFor(() -> conversation.getUnReadCount() == 1 && grid.getChildCount() == 1
                && "1".equals(text(grid.getChildAt(0), R.id.badge_count)), 20000));
        assertEquals("Bob", text(grid.getChildAt(0), R.id.conversation_item_name));

        // jobs 11 + 16: the tile opens the conversation on the unread message, which plays and is then read
        String stream = Host.SERVER + "/chat_videos/" + info.getId();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(3000, 0));
        grid.getChildAt(0).performClick();
        chat = Robolectric.buildActivity(ConversationActivity.class, Host.nextStarted(main)).setup();
        MessagesFragment fragment = fragment(chat.get());
        Message reply = conversation.getLatestMessage();
        assertEquals(Message.SOURCE_RECEIVED, reply.getSourceType());
        assertTrue(waitFor(() -> playing(fragment, 1) != null, 20000));
        assertEquals(DataSource.toDataSource(stream), shadowOf(playing(fragment, 1)).getDataSource());
        assertTrue(reply.isOpened());
        assertEquals(0, conversation.getUnReadCount());
        assertEquals("Bob", chat.get().getTitleBar().getTitleTextView().getText().toString());
        fragment.titleBarRightClick();
        assertEquals(ContactDetailsActivity.class.getName(), Host.nextStarted(chat.get()).getComponent().getClassName());
        assertEquals(reply.getRemoteMsgId(), bob.await(m -> m.findChild("displayed", "urn:xmpp:chat-markers:0") != null)
                .findChild("displayed", "urn:xmpp:chat-markers:0").getAttribute("id"));
        menu(fragment, 1, R.id.download_file);
        assertTrue(waitFor(() -> reply.getStatus() == -2, 20000));
        chat.pause().stop().destroy();

        // job 10: long-press the tile, confirm; gone from the grid, the stored data and the disk
        assertTrue(waitFor(() -> grid.getChildCount() == 1, 10000));
        grid.getChildAt(0).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.custom_dialog_positiveButton).performClick();
        assertTrue(waitFor(() -> grid.getChildCount() == 0 && main.conversationList.isEmpty(), 20000));
        assertTrue(DatabaseBackend.getInstance(app).getConversations(me).stream()
                .noneMatch(c -> c.getUuid().equals(conversation.getUuid())));
        assertTrue(DatabaseBackend.getInstance(app).getMessages(conversation, 10).isEmpty());
        assertEquals(0, new File(Environment.getExternalStorageDirectory(), "record").list().length);
        assertFalse(new File(reply.getReceivedOob().getLocalPath()).getParentFile().exists());
    }

    /**
     * Job 17: a failed upload is uploaded again from the tile's status and from the failed-send bar; a send while
     * offline goes again from the menu.
     */
    @Test
    public void failedSendsAreResent() throws Exception {
        ActivityController<ConversationActivity> chat = open();
        MessagesFragment fragment = fragment(chat.get());
        Message first = sendVideo(chat.get(), false);
        assertTrue(waitFor(() -> first.getStatus() == Message.STATUS_SEND_FAILED, 30000));
        View status = row(fragment, 0).findViewById(R.id.status_view);
        assertTrue(waitFor(status::isShown, 5000));
        writeSegment(new File(first.getRelativeFilePath().replace(".m3u8", "0.ts")));
        status.performClick();
        assertTrue(waitFor(() -> first.getStatus() == Message.STATUS_SEND, 30000));
        assertEquals(first.getUuid(), bob.await(m -> isVideo(m)).getAttribute("id"));

        // the failed-send bar, tapped, sends again too
        Message next = sendVideo(chat.get(), false);
        TextView bar = (TextView) fragment.sendStatusBar.findViewById(R.id.send_status_text);
        assertTrue(waitFor(() -> next.getStatus() == Message.STATUS_SEND_FAILED && fragment.sendStatusBar.isShown()
                && app.getString(R.string.send_failed_and_retry).equals(bar.getText().toString()), 30000));
        writeSegment(new File(next.getRelativeFilePath().replace(".m3u8", "0.ts")));
        fragment.sendStatusBar.performClick();
        assertTrue(waitFor(() -> next.getStatus() == Message.STATUS_SEND, 30000));
        assertEquals(next.getUuid(), bob.await(m -> isVideo(m)).getAttribute("id"));

        me.getXmppConnection().disconnect(true);
        Message second = sendVideo(chat.get(), true);
        assertTrue(waitFor(() -> second.getStatus() == Message.STATUS_SEND_FAILED, 30000));
        main.xmppConnectionService.updateAccount(me);
        assertTrue(waitFor(() -> me.getStatus() == Account.State.ONLINE, 20000));
        assertTrue(menu(fragment, 2, R.id.send_again).contains(R.id.send_again));
        assertTrue(waitFor(() -> second.getStatus() == Message.STATUS_SEND, 20000));
        assertEquals(second.getUuid(), bob.await(m -> isVideo(m)).getAttribute("id"));
    }

    /** Job 17: the server refuses the video when B blocked A (12), A blocked B (13), or they are no longer friends (11). */
    @Test
    public void refusedRecipientsShowBlockedAndNotAFriend() throws Exception {
        ActivityController<ConversationActivity> chat = open();
        String a = me.getUserInfo().getId();
        api("/contact/block", bob.token, "id", a);
        refused(chat.get(), 12, R.string.message_blocking_error);
        api("/contact/unblock", bob.token, "id", a);
        api("/contact/block", me.getPassword(), "id", bob.id);
        refused(chat.get(), 13, R.string.message_blocked_error);
        api("/contact/unblock", me.getPassword(), "id", bob.id);
        // and in prosody's block list: MainActivity's unblock request, answered through OnUpdateBlocklist
        OnUpdateBlocklist.Status[] update = new OnUpdateBlocklist.Status[1];
        main.xmppConnectionService.registerListener((OnUpdateBlocklist) status -> update[0] = status);
        main.unblockConversation(chat.get().getSelectedConversation());
        assertTrue(waitFor(() -> update[0] == OnUpdateBlocklist.Status.UNBLOCKED, 20000));
        api("/contact/delete", bob.token, "id", a);
        refused(chat.get(), 11, R.string.message_unfriend_error);
        assertTrue(bob.inbox.stream().noneMatch(ConversationTest::isVideo));
    }

    private void refused(ConversationActivity chat, int code, int text) throws Exception {
        Message message = sendVideo(chat, true);
        assertTrue(waitFor(() -> message.getStatus() == code && Host.screen(chat).contains(app.getString(text)), 30000));
    }

    /** Job 18: a notification leads to the conversation; on the recorder page new videos keep the page and are read at once. */
    @Test
    public void notificationLeadsToTheConversationAndTheRecorderPageStays() throws Exception {
        // in the background (what MainActivity.onPause tells the service) a notification leads to the conversation
        main.xmppConnectionService.getNotificationService().setIsInForeground(false);
        bob.sendVideo(me, oob("old", "m3u8"), System.currentTimeMillis() - 600000);
        bob.sendVideo(me, oob("new", "m3u8"), 0);
        Conversation conversation = main.xmppConnectionService.findOrCreateConversation(me, Jid.fromString(bob.jid), false);
        assertTrue(waitFor(() -> conversation.countMessages() == 2, 20000));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals(1, notifications.size());
        Intent tap = shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(StartActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(conversation.getUuid(), tap.getStringExtra("conversationUuid"));
        ActivityController<ConversationActivity> chat = open();
        assertEquals(0, notifications.size());
        MessagesFragment fragment = fragment(chat.get());
        assertEquals(0, conversation.getUnReadCount());

        fragment.floatRecordButton.performClick();
        assertTrue(waitFor(() -> fragment.layoutManager.findLastCompletelyVisibleItemPosition() == 2, 10000));
        bob.inbox.clear();
        bob.sendVideo(me, oob("newer", "m3u8"), 0);
        assertTrue(waitFor(() -> fragment.messageList.size() == 3
                && fragment.layoutManager.findLastCompletelyVisibleItemPosition() == 3, 20000));
        assertEquals(0, conversation.getUnReadCount());
        assertEquals(conversation.getLatestMessage().getRemoteMsgId(), bob.await(m -> m.findChild("displayed",
                "urn:xmpp:chat-markers:0") != null).findChild("displayed", "urn:xmpp:chat-markers:0").getAttribute("id"));
    }

    /** Job 16: on mobile data an mp4 video is fetched when its tile is tapped; 404 shows "not found", 403 "expired". */
    @Test
    public void videoDownloadsAnswered404And403() throws Exception {
        bob.sendVideo(me, oob("seen", "m3u8"), 0);
        Conversation conversation = main.xmppConnectionService.findOrCreateConversation(me, Jid.fromString(bob.jid), false);
        assertTrue(waitFor(() -> conversation.countMessages() == 1, 20000));
        open().pause().stop().destroy();
        download(conversation, oob("gone", "mp4"), -4, R.string.message_video_not_found);

        // the backend replacement keeps videos for ever: a server of the test answers 403 (expired) instead
        HttpServer expired = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        expired.createContext("/", ex -> {
            ex.sendResponseHeaders(403, -1);
            ex.close();
        });
        expired.start();
        try {
            System.setProperty("conversations.server", "http://127.0.0.1:" + expired.getAddress().getPort());
            download(conversation, oob("expired", "mp4"), -5, R.string.message_video_expired);
        } finally {
            System.setProperty("conversations.server", Host.SERVER);
            expired.stop(0);
        }
    }

    /**
     * B sends the video; A opens the conversation on it and taps its tile (the manual play button shows on mobile
     * data); the download ends with the status and its text on the tile.
     */
    private void download(Conversation conversation, Element oob, int status, int text) throws Exception {
        int before = conversation.countMessages();
        bob.sendVideo(me, oob, 0);
        assertTrue(waitFor(() -> conversation.countMessages() == before + 1, 20000));
        ActivityController<ConversationActivity> chat = open();
        View tile = row(fragment(chat.get()), before);
        assertTrue(waitFor(() -> tile.findViewById(R.id.manual_play_button).isShown(), 10000));
        tile.findViewById(R.id.message_preview).performClick();
        Message message = conversation.getLatestMessage();
        assertTrue(waitFor(() -> message.getStatus() == status && Host.screen(chat.get()).contains(app.getString(text)), 20000));
        chat.pause().stop().destroy();
    }

    /** Job 21: the long-press menu of a video offers copy URL and download, which do so; job 19: attachments. */
    @Test
    public void longPressMenuCopiesAndDownloadsAVideo() throws Exception {
        ActivityController<ConversationActivity> chat = open();
        MessagesFragment fragment = fragment(chat.get());
        Message sent = sendVideo(chat.get(), true);
        assertTrue(waitFor(() -> sent.getStatus() == Message.STATUS_SEND, 30000));
        Element oob = bob.await(m -> isVideo(m)).findChild("x", OOB);
        UploadInfo info = UploadInfo.fromJson(oob.findChildContent("url"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Host.SERVER + "/chat_videos/" + info.getId()),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        bob.sendVideo(me, oob, 0);
        assertTrue(waitFor(() -> fragment.messageList.size() == 2, 20000));
        Message reply = fragment.messageList.get(1);

        assertEquals(Arrays.asList(R.id.copy_url, R.id.download_file), menu(fragment, 0, 0));
        assertEquals(Arrays.asList(R.id.copy_url, R.id.download_file), menu(fragment, 1, R.id.copy_url));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(info.getVideoUrl(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // the recorder row (its caption field takes long presses) has no such menu
        Dialog shown = ShadowDialog.getLatestDialog();
        row(fragment, 2).findViewById(R.id.input_edit).performLongClick();
        assertTrue(shown == ShadowDialog.getLatestDialog());
        menu(fragment, 1, R.id.download_file);
        assertTrue(waitFor(() -> reply.getStatus() == -2, 20000));
        File playlist = new File(reply.getReceivedOob().getLocalPath());
        assertTrue(playlist.isFile());
        assertEquals(188, new File(playlist.getParentFile(), new File(sent.getRelativeFilePath()).getName().replace(".m3u8", "0.ts")).length());

        // job 19: the fragment's two attachment choices open the image chooser and the camera
        chat.get().attachFile(ConversationActivity.ATTACHMENT_CHOICE_CHOOSE_IMAGE);
        Intent chooser = shadowOf(chat.get()).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        chat.get().attachFile(ConversationActivity.ATTACHMENT_CHOICE_TAKE_PHOTO);
        ShadowActivity.IntentForResult photo = shadowOf(chat.get()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.intent.getAction());
        assertEquals(ConversationActivity.ATTACHMENT_CHOICE_TAKE_PHOTO, photo.requestCode);
        assertNotNull(photo.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
    }

    // ---- helpers

    /** A video's OOB element as the app sends it, for a video the backend does not have. */
    private static Element oob(String name, String type) {
        Element oob = new Element("x").setAttribute("xmlns", OOB).setAttribute("custom-type", "video");
        oob.addChild("url", null).setContent(new UploadInfo(name + "-" + UUID.randomUUID() + "/v." + type,
                Host.SERVER + "/chat_videos", "v.jpg", type).toString());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 60, jpeg);
        oob.addChild("preview", null).setContent(Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
        return oob;
    }

    private static View row(MessagesFragment fragment, int position) {
        assertTrue(waitFor(() -> fragment.messagesView.findViewHolderForAdapterPosition(position) != null, 10000));
        return fragment.messagesView.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row, picks the menu item with that id (0: none) and returns the ids shown. */
    private static List<Integer> menu(MessagesFragment fragment, int position, int pick) {
        row(fragment, position).findViewById(R.id.message_preview).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            ids.add(((MenuItem) items.getItem(i)).getItemId());
        }
        if (ids.contains(pick)) {
            shadowOf(dialog).clickOnItem(ids.indexOf(pick));
        } else {
            dialog.dismiss();
        }
        waitFor(() -> true, 0);
        return ids;
    }

    private static boolean isVideo(Element message) {
        Element oob = message.findChild("x", OOB);
        return oob != null && "video".equals(oob.getAttribute("custom-type"));
    }

    /** Opens the conversation with B as ContactDetails' "send message" does. */
    private ActivityController<ConversationActivity> open() throws Exception {
        Conversation c = main.xmppConnectionService.findOrCreateConversation(me, Jid.fromString(bob.jid), false);
        main.switchToConversation(c);
        ActivityController<ConversationActivity> chat = Robolectric.buildActivity(ConversationActivity.class, Host.nextStarted(main)).setup();
        assertTrue(waitFor(() -> chat.get().getSelectedConversation() == c, 10000));
        return chat;
    }

    private static MessagesFragment fragment(ConversationActivity activity) {
        return (MessagesFragment) activity.getSupportFragmentManager().findFragmentByTag("messages");
    }

    /** The player of the row at position while it plays, else null. */
    private static MediaPlayer playing(MessagesFragment fragment, int position) {
        RecyclerView.ViewHolder holder = fragment.messagesView.findViewHolderForAdapterPosition(position);
        if (!(holder instanceof MessageRecyclerAdapter.MessageItemViewHolder)
                || ((MessageRecyclerAdapter.MessageItemViewHolder) holder).state != MessageRecyclerAdapter.MessageItemViewHolder.STATE_PLAYING) {
            return null;
        }
        MediaPlayer player = ((TextureVideoView) holder.itemView.findViewById(R.id.video_view)).mMediaPlayer;
        return player != null && player.isPlaying() ? player : null;
    }

    /**
     * What the recorder leaves behind (see recording), uploaded through TransferTsManager as the recorder row does and
     * handed to request 775 as MessageRecyclerAdapter does. Without the segment when the file is not to be there.
     */
    private Message sendVideo(ConversationActivity chat, boolean withSegment) throws Exception {
        String id = String.valueOf(System.currentTimeMillis());
        File[] files = recording(id);
        if (!withSegment) {
            files[0].delete();
        }
        String to = chat.getSelectedConversation().getContactInfo().getUserInfo().getId();
        MultiCallbackUploadTask task = TransferTsManager.INSTANCE.newUploadTask(id, to);
        task.prepareUploadVideo(files[0].getPath());
        task.prepareUploadComplete(files[1].getPath(), files[2].getPath());
        chat.onActivityResult(775, Activity.RESULT_OK, new Intent().putExtra("video", task.getM3u8Path())
                .putExtra("video_preview", task.getPreviewImagePath()).putExtra("video_task_id", task.getTaskId()));
        Message message = chat.getSelectedConversation().getLatestMessage();
        assertEquals(Message.SOURCE_SENT, message.getSourceType());
        return message;
    }

    /**
     * A recording as the recorder leaves it: {segment (one MPEG-TS packet), playlist, preview}, the playlist and its
     * segments in the recording's own folder, the preview beside that folder.
     */
    public static File[] recording(String id) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "record/" + id);
        dir.mkdirs();
        File ts = new File(dir, id + "0.ts");
        writeSegment(ts);
        File m3u8 = new File(dir, id + ".m3u8");
        Files.write(m3u8.toPath(), ("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n#EXTINF:1.000000,\n" + ts.getName()
                + "\n#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8));
        File jpg = new File(dir.getParentFile(), id + ".jpg");
        try (FileOutputStream out = new FileOutputStream(jpg)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        return new File[]{ts, m3u8, jpg};
    }

    /** One MPEG-TS null packet. */
    public static void writeSegment(File ts) throws Exception {
        byte[] packet = new byte[188];
        Arrays.fill(packet, (byte) 0xFF);
        packet[0] = 0x47;
        packet[1] = 0x1F;
        packet[3] = 0x10;
        Files.write(ts.toPath(), packet);
    }

    private static String text(View view, int id) {
        View child = view.findViewById(id);
        return child == null || !child.isShown() ? null : ((TextView) child).getText().toString();
    }

    /** A user made over HTTP who is online in prosody through the app's XmppConnection and keeps what it receives. */
    static final class Peer implements XmppConnection.Listener {
        final String id;
        final String token;
        final String jid;
        final XmppConnection connection;
        final ConcurrentLinkedQueue<Element> inbox = new ConcurrentLinkedQueue<>();

        Peer(String name) throws Exception {
            String[] user = register(name);
            id = user[0];
            token = user[1];
            jid = id + "@localhost";
            Account account = new Account(Jid.fromString(jid), token);
            connection = new XmppConnection(account, this);
            account.setXmppConnection(connection);
            connection.connect();
            assertTrue(waitFor(() -> account.getStatus() == Account.State.ONLINE, 20000));
        }

        @Override
        public void onStatusChanged(XmppConnection connection) {
        }

        @Override
        public void onStanza(XmppConnection connection, Element stanza) {
            if ("message".equals(stanza.getName())) {
                inbox.add(stanza);
            }
        }

        /** The first message received that matches, taken from the inbox. */
        Element await(Predicate<Element> match) {
            Element[] found = new Element[1];
            assertTrue(waitFor(() -> {
                for (Element m : inbox) {
                    if (match.test(m)) {
                        inbox.remove(m);
                        found[0] = m;
                        return true;
                    }
                }
                return false;
            }, 20000));
            return found[0];
        }

        void send(Element message) {
            assertTrue(connection.sendPacket(message.setAttribute("type", "chat")));
        }

        /** A video message with a receipt request; sent at (a delay stamp) unless 0. */
        void sendVideo(Account to, Element oob, long at) {
            Element message = new Element("message").setAttribute("to", to.getJid().toString())
                    .setAttribute("id", UUID.randomUUID().toString());
            message.addChild(oob);
            if (at != 0) {
                message.addChild("delay", "urn:xmpp:delay").setAttribute("stamp", Instant.ofEpochMilli(at).toString());
            }
            message.addChild("request", "urn:xmpp:receipts");
            send(message);
        }
    }

    /**
     * Job 10: a finger held on a tile asks and opens nothing; the tile pressed is deleted though a new message moves
     * it before the confirmation, and turning the screen during the deletion breaks nothing.
     */
    @Test
    public void deleteTakesTheTilePressedThoughTheGridMoves() throws Exception {
        Peer carol = new Peer("Carol");
        try {
            api("/contact/add", me.getPassword(), "id", carol.id, "message", "hi");
            api("/contact/confirm", carol.token, "id", me.getUserInfo().getId());
            main.requestContactInfoListFromServer();
            assertTrue(waitFor(() -> main.getConversationApplication().getContactManager()
                    .findContactInfoByJid(me, carol.jid) != null, 20000));
            carol.sendVideo(me, oob("first", "m3u8"), 0);
            assertTrue(waitFor(() -> main.conversationList.size() == 1, 20000));
            bob.sendVideo(me, oob("second", "m3u8"), 0);
            RecyclerView grid = (RecyclerView) main.findViewById(R.id.conversations_recycler_view);
            assertTrue(waitFor(() -> grid.getChildCount() == 2 && "Carol".equals(text(grid.getChildAt(1), R.id.conversation_item_name)), 20000));
            Conversation pressed = main.conversationList.get(1), other = main.conversationList.get(0);
            View tile = grid.getChildAt(1);
            while (Host.nextStarted(main) != null) {
                continue;
            }
            long down = android.os.SystemClock.uptimeMillis();
            tile.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
            waitFor(() -> false, android.view.ViewConfiguration.getLongPressTimeout() + 300);
            tile.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, 5, 5, 0));
            waitFor(() -> false, 300);
            assertEquals(null, Host.nextStarted(main));
            Dialog dialog = ShadowDialog.getLatestDialog();
            carol.sendVideo(me, oob("third", "m3u8"), 0);
            assertTrue(waitFor(() -> main.conversationList.get(0) == pressed, 20000));
            dialog.findViewById(R.id.custom_dialog_positiveButton).performClick();
            main.recreate();
            assertTrue(waitFor(() -> DatabaseBackend.getInstance(app).getConversations(me).stream()
                    .noneMatch(c -> c.getUuid().equals(pressed.getUuid())), 20000));
            waitFor(() -> false, 1500);
            assertTrue(DatabaseBackend.getInstance(app).getConversations(me).stream().anyMatch(c -> c.getUuid().equals(other.getUuid())));
        } finally {
            carol.connection.disconnect(true);
        }
    }

    /** Job 16: a playing video goes on when its row is bound again, as the taps that refresh the rows do. */
    @Test
    public void playingVideoGoesOnWhenItsRowIsBoundAgain() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Host.SERVER + "/chat_videos/v/v.m3u8"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        bob.sendVideo(me, oob("seen", "m3u8"), 0);
        Conversation conversation = main.xmppConnectionService.findOrCreateConversation(me, Jid.fromString(bob.jid), false);
        assertTrue(waitFor(() -> conversation.countMessages() == 1, 20000));
        open().pause().stop().destroy();
        bob.sendVideo(me, oob("long", "m3u8"), 0);
        assertTrue(waitFor(() -> conversation.countMessages() == 2, 20000));
        MessagesFragment fragment = fragment(open().get());
        assertTrue(waitFor(() -> playing(fragment, 1) != null, 20000));
        MediaPlayer player = playing(fragment, 1);
        fragment.messageRecyclerAdapter.notifyItemRangeChanged(0, fragment.messageList.size());
        waitFor(() -> false, 1000);
        assertTrue(player == playing(fragment, 1));
    }

    /**
     * Job 16: a download replaced by one for another video leaves that one in charge: asked for again, it goes on and
     * is not fetched twice.
     */
    @Test
    public void replacedDownloadLeavesTheNewOneInCharge() throws Exception {
        ConcurrentLinkedQueue<String> asked = new ConcurrentLinkedQueue<>();
        java.util.concurrent.CountDownLatch release = new java.util.concurrent.CountDownLatch(1);
        HttpServer held = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        held.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        held.createContext("/", ex -> {
            asked.add(ex.getRequestURI().getPath());
            try {
                release.await(20, java.util.concurrent.TimeUnit.SECONDS);
                ex.sendResponseHeaders(200, 188);
                ex.getResponseBody().write(new byte[188]);
            } catch (Exception e) {
                // the app gave the download up
            }
            ex.close();
        });
        held.start();
        String url = "http://127.0.0.1:" + held.getAddress().getPort() + "/download/";
        ConcurrentLinkedQueue<String> heard = new ConcurrentLinkedQueue<>();
        try {
            for (String name : new String[]{"first", "second", "second"}) {
                eu.pelnemex.conversations.common.util.HttpUtil.INSTANCE.downloadVideo(new eu.pelnemex.conversations.http.DownloadTask(
                        url + name, new File(app.getCacheDir(), name + ".mp4").getPath(),
                        (eu.pelnemex.conversations.common.ConversationDownloadListener) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                                new Class<?>[]{eu.pelnemex.conversations.common.ConversationDownloadListener.class},
                                (proxy, method, args) -> heard.add(name + " " + method.getName()) ? null : null)));
                // the first download, replaced, has finished before the second is asked for again
                assertTrue(asked.toString(), waitFor(() -> asked.contains("/download/" + name)
                        && (name.equals("first") || heard.contains("first onFinished")), 10000));
            }
            waitFor(() -> false, 1000);
            assertEquals(1, asked.stream().filter("/download/second"::equals).count());
            assertFalse(heard.toString(), heard.contains("second onCancelled") || heard.contains("second onError"));
        } finally {
            release.countDown();
            held.stop(0);
        }
    }
}
