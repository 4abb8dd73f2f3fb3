/*
 * Adapts xUtils' ProgressCallback for a downloaded File. Each callback method makes one call on
 * the listener with the same arguments, so the order and thread of events are those xUtils uses.
 */
package eu.pelnemex.conversations.common.util;

import eu.pelnemex.conversations.common.ConversationDownloadListener;

import java.io.File;

import org.xutils.common.Callback;

/**
 * xUtils download callback that hands every event on, unchanged, to a ConversationDownloadListener.
 */
public class DownloadCallback implements Callback.ProgressCallback<File> {
    /**
     * Must not be null: each event calls it directly, so a null listener throws
     * NullPointerException on the first event.
     */
    private final ConversationDownloadListener listener;

    public DownloadCallback(ConversationDownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onWaiting() {
        listener.onWaiting();
    }

    @Override
    public void onStarted() {
        listener.onStarted();
    }

    @Override
    public void onLoading(long total, long current, boolean isDownloading) {
        // total and current are passed on without scaling or checks.
        listener.onLoading(total, current, isDownloading);
    }

    @Override
    public void onSuccess(File result) {
        listener.onSuccess(result);
    }

    @Override
    public void onError(Throwable ex, boolean isOnCallback) {
        listener.onError(ex, isOnCallback);
    }

    @Override
    public void onCancelled(CancelledException cex) {
        listener.onCancelled(cex);
    }

    @Override
    public void onFinished() {
        listener.onFinished();
    }
}
