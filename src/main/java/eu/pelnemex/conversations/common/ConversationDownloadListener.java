/*
 * Callback set for one file download, reporting waiting, start, progress as total and current
 * counts, the resulting File, an error, an xUtils cancellation and the end.
 */
package eu.pelnemex.conversations.common;

import java.io.File;

import org.xutils.common.Callback;

public interface ConversationDownloadListener {

    //waiting状态
    void onWaiting();

    //开始下载
    void onStarted();

    void onLoading(long total, long current, boolean isDownloading);

    void onSuccess(File file);

    void onError(Throwable ex, boolean isOnCallback);

    void onCancelled(Callback.CancelledException cex);

    //下载结束
    void onFinished();

}
