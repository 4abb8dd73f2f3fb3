package eu.pelnemex.conversations.http;

import eu.pelnemex.conversations.common.ConversationDownloadListener;
import eu.pelnemex.conversations.common.util.DownloadCallback;

import org.xutils.common.task.Priority;

/**
 * A file to fetch from url into savePath; the callback hands the download's events to the listener.
 */
public class DownloadTask {

    public String url;
    public String savePath;
    public Priority priority = Priority.BG_NORMAL;
    public DownloadCallback callback;

    public DownloadTask(String url, String savePath, ConversationDownloadListener listener) {
        this.url = url;
        this.savePath = savePath;
        this.callback = new DownloadCallback(listener);
    }
}
