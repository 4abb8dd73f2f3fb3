/*
 * Starts a download for one message and turns the download's callbacks into status changes on that
 * message. start() picks a path by MIME type: an HLS playlist goes to TransferTsManager with the
 * upload id, and anything else goes to HttpUtil as a DownloadTask that writes to the file the
 * FileBackend names for the message. Both paths call back into this same object. The success,
 * error and cancel callbacks all go through finish(), which detaches the transfer from the message
 * and has the service mark it.
 */
package eu.pelnemex.conversations.http;

import eu.pelnemex.conversations.common.ConversationDownloadListener;
import eu.pelnemex.conversations.common.util.DownloadTsUtil;
import eu.pelnemex.conversations.common.util.HttpUtil;
import eu.pelnemex.conversations.common.util.TransferTsManager;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.entities.Transferable;
import eu.pelnemex.conversations.error.MessageFormatException;
import eu.pelnemex.conversations.model.own.TsDownloadInfo;
import eu.pelnemex.conversations.services.XmppConnectionService;

import java.io.File;
import java.net.URL;
import java.util.TreeMap;

import org.xutils.common.Callback;

/**
 * Downloads a message's remote video into its local file, keeping the message's status: -1 while
 * loading, 2 (sent) or -2 (received) when done, -3 on failure, 0 when cancelled.
 */
public class HttpDownloadConnection implements Transferable, ConversationDownloadListener, DownloadTsUtil.TSDownLoadCallback {

    private final XmppConnectionService service;
    private final Message message;
    /**
     * STATUS_UNKNOWN until start(), then STATUS_DOWNLOADING, then STATUS_FAILED, or STATUS_UNKNOWN
     * again after a success.
     */
    private int status = STATUS_UNKNOWN;

    public HttpDownloadConnection(XmppConnectionService service, Message message) {
        this.service = service;
        this.message = message;
    }

    public void start() {
        URL url = message.getFileParams().url;
        // Without a URL nothing is attached to the message and no callback follows, so only
        // getStatus() shows the failure.
        if (url == null) {
            status = STATUS_FAILED;
            return;
        }
        // Attached before the download begins, so the message exposes this transfer while it runs;
        // finish() detaches it again.
        message.setTransferable(this);
        status = STATUS_DOWNLOADING;
        File file = service.getFileBackend().getFile(message);
        if ("application/x-mpegURL".equals(message.getMimeType())) {
            // A segmented video: its playlist, then the segments next to it.
            try {
                TransferTsManager.INSTANCE.newDownloadTask(file.getPath(), message.getReceivedOob().getUploadInfo().getId(), this);
            } catch (MessageFormatException e) {
                // A format error on the playlist path ends the transfer like any download error,
                // with message status -3.
                onError(e, false);
            }
        } else {
            HttpUtil.INSTANCE.downloadVideo(new DownloadTask(url.toString(), file.getPath(), this));
        }
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public void cancel() {
        HttpUtil.INSTANCE.cancelDownloadVideoTask();
    }

    /**
     * Sets the local status first, then detaches, then calls markMessage, so the message is marked
     * with no transfer attached.
     */
    private void finish(int transferStatus, int messageStatus) {
        status = transferStatus;
        message.setTransferable(null);
        service.markMessage(message, messageStatus);
    }

    @Override
    public void onWaiting() {
    }

    @Override
    public void onStarted() {
        // Changes only the message object; markMessage on the service is reached only through
        // finish().
        message.setStatus(-1);
    }

    @Override
    public void onLoading(long total, long current, boolean isDownloading) {
    }

    @Override
    public void onSuccess(File file) {
        // Example: a received message ends at -2, and any other message ends at
        // Message.STATUS_SEND. The transfer status returns to STATUS_UNKNOWN rather than to a
        // separate done state.
        finish(STATUS_UNKNOWN, message.getSourceType() == Message.SOURCE_RECEIVED ? -2 : Message.STATUS_SEND);
    }

    @Override
    public void onError(Throwable ex, boolean isOnCallback) {
        finish(STATUS_FAILED, -3);
    }

    @Override
    public void onCancelled(Callback.CancelledException cex) {
        finish(STATUS_FAILED, 0);
    }

    @Override
    public void onFinished() {
    }

    @Override
    public void onError(Throwable ex) {
        // The TS downloader's one-argument error takes the same failure path as an HTTP error.
        onError(ex, false);
    }

    @Override
    public void onLoading(int index, float total, float current, TreeMap<Integer, TsDownloadInfo> parts) {
    }

    @Override
    public void onM3u8Finish(TsDownloadInfo playlist) {
    }

    @Override
    public void onSuccess() {
        // The TS downloader reports no file; the null cast selects onSuccess(File), which does not
        // read the file.
        onSuccess((File) null);
    }

    @Override
    public void onFinish() {
    }
}
