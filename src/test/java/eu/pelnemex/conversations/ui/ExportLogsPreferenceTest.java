/*
 * Checks that the export-logs preference writes nothing while the storage permission is denied,
 * and that once it is granted a click followed by running the service writes one text file per
 * conversation under external storage. The file is named by the conversation's UUID. The test
 * seeds one conversation with two messages straight into the database so the expected file content
 * is fixed.
 */
package eu.pelnemex.conversations.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import eu.pelnemex.conversations.Host;
import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.persistance.DatabaseBackend;
import eu.pelnemex.conversations.xmpp.jid.Jid;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 39: the export-logs entry of a preference screen writes a conversation's messages to external storage. */
@RunWith(RobolectricTestRunner.class)
public class ExportLogsPreferenceTest {
    @Test
    public void exportWritesTheMessagesOfAConversationOnlyWithStoragePermission() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DatabaseBackend db = DatabaseBackend.getInstance(app);
        Account account = new Account(Jid.fromString("10001@localhost"), "token");
        Conversation conversation = new Conversation(account, Jid.fromString("10002@localhost"), 0);
        db.createConversation(conversation);
        Message sent = new Message(conversation, "see you at eight", Message.SOURCE_SENT);
        Message received = new Message(conversation, "fine, at the station", Message.SOURCE_RECEIVED);
        // The received message is dated one minute after the sent one, which fixes their order in
        // the log.
        received.setTimeSent(sent.getTimeSent() + 60000);
        db.createMessage(sent);
        db.createMessage(received);

        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        ExportLogsPreference preference = new ExportLogsPreference(settings);
        // With the permission denied, the click must start no service, so nothing can be written.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        preference.onClick();
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        preference.onClick();
        // The export runs in the service, so the file is polled for up to 10 s rather than read at
        // once.
        Host.startService(app);
        File log = new File(Environment.getExternalStorageDirectory(), "conversations/logs/" + conversation.getUuid() + ".txt");
        assertTrue(Host.waitFor(() -> log.length() > 0, 10000));
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // Each line is two non-space tokens (the timestamp), then ">" for a sent or "<" for a
        // received message, then the text; the two lines must appear in time order and nothing
        // else.
        assertTrue(text, text.matches("(?s)\\S+ \\S+ > see you at eight\n\\S+ \\S+ < fine, at the station\n"));
    }
}
