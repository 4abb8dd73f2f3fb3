/*
 * Reads all messages from DatabaseBackend, groups them in memory by conversation uuid and writes
 * each group as a plain-text log file, replacing any earlier export of the same name. The
 * directory is created first; if that fails, nothing is read or written.
 */
package eu.pelnemex.conversations.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import eu.pelnemex.conversations.common.Constants;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.persistance.DatabaseBackend;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Writes every stored message, grouped by conversation, to one text file per conversation under
 * <external storage>/conversations/logs/. Runs once per start on a worker thread.
 */
public class ExportLogsService extends IntentService {

    private static final String TAG = "ExportLogsService";

    public ExportLogsService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File dir = new File(Environment.getExternalStorageDirectory(), Constants.FOLDER + "/logs");
        // isDirectory is checked first because mkdirs also returns false when the directory
        // already exists.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.e(TAG, "cannot create " + dir);
            return;
        }
        // Uses the device's default time zone; the formatter is local to this call, so no other
        // thread shares it.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // A LinkedHashMap keeps the files in the order their first message appeared; all messages
        // without a conversation uuid share the key "messages" and so end up in messages.txt.
        Map<String, StringBuilder> logs = new LinkedHashMap<>();
        List<Message> messages = DatabaseBackend.getInstance(this).getAllMessages();
        for (Message message : messages) {
            String key = message.getConversationUuid() == null ? "messages" : message.getConversationUuid();
            StringBuilder log = logs.get(key);
            if (log == null) {
                log = new StringBuilder();
                logs.put(key, log);
            }
            // One line per message: the time, " > " for a sent message or " < " for any other
            // source, then the body.
            log.append(format.format(new Date(message.getTimeSent())))
                    .append(message.getSourceType() == Message.SOURCE_SENT ? " > " : " < ")
                    .append(message.getBody())
                    .append('\n');
        }
        for (Map.Entry<String, StringBuilder> entry : logs.entrySet()) {
            // Each file is written as UTF-8 and closed by try-with-resources; a failed file is
            // logged and the remaining files are still written.
            try (Writer writer = new OutputStreamWriter(
                    new FileOutputStream(new File(dir, entry.getKey() + ".txt")), "UTF-8")) {
                writer.write(entry.getValue().toString());
            } catch (Exception e) {
                Log.e(TAG, "export " + entry.getKey() + " failed", e);
            }
        }
    }
}
