/*
 * Keeps one current file download running through xUtils on a shared PriorityExecutor. execute
 * compares the new task's URL with the current one: a busy download of the same URL keeps running
 * and only takes over the new task's details, while a different URL cancels the old download
 * first. Each CancelableTask builds its request with the account token header, handles redirects
 * itself, and forwards each download event to the attached task's callback while recording a
 * state. currentTask is shared with onFinished, and both touch it under the object's lock.
 */
package eu.pelnemex.conversations.common;

import android.support.annotation.NonNull;

import com.dodola.rocoo.Hack;

import eu.pelnemex.conversations.common.util.ConversationApplication;
import eu.pelnemex.conversations.common.util.DownloadCallback;
import eu.pelnemex.conversations.http.DownloadTask;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import org.xutils.common.Callback;
import org.xutils.common.task.Priority;
import org.xutils.common.task.PriorityExecutor;
import org.xutils.http.RequestParams;
import org.xutils.http.app.RedirectHandler;
import org.xutils.http.request.UriRequest;
import org.xutils.x;

public class AutoPriorityExecutor {

    /**
     * isBusy counts only the positive values WAITING, START and LOADING as busy; IDLE, ERROR and
     * CANCEL are negative, so a task in those states gets replaced.
     */
    public static final int STATE_IDLE = -1;
    public static final int STATE_WAITING = 1;
    public static final int STATE_START = 2;
    public static final int STATE_LOADING = 3;
    public static final int STATE_ERROR = -2;
    public static final int STATE_CANCEL = -3;

    //当前正在执行的任务
    private CancelableTask currentTask;
    /**
     * Passed to every request and redirect request, so all downloads share this executor's
     * scheduling.
     */
    private PriorityExecutor executor;

    public AutoPriorityExecutor(PriorityExecutor executor) {
        this.executor = executor;
        if (Boolean.FALSE) {
            System.out.println(Hack.class);
        }
    }

    /**
     * Example: while a.zip is loading, a second call for a.zip only swaps in the new callback; a
     * call for b.zip cancels a.zip and starts b.zip; a call for a.zip after it errored starts a
     * fresh request without cancelling.
     */
    public synchronized void execute(@NonNull DownloadTask task) {
        // 同一地址的任务仍在进行时只替换回调，否则取消旧任务
        if (currentTask != null) {
            if (currentTask.urlEquals(task.url)) {
                if (currentTask.isBusy()) {
                    currentTask.attachCallBack(task);
                    return;
                }
            } else {
                currentTask.cancel();
            }
        }
        currentTask = new CancelableTask(task);
        currentTask.execute();
    }

    /**
     * Unlike onFinished, this leaves currentTask set. Its state becomes CANCEL, so the next
     * execute for the same URL starts a new request.
     */
    public void cancel() {
        if (currentTask != null) {
            currentTask.cancel();
        }
    }

    private static boolean isSameOrigin(String url, String other) {
        try {
            URI a = new URI(url);
            URI b = new URI(other);
            return a.getScheme() != null && a.getScheme().equalsIgnoreCase(b.getScheme())
                    && a.getHost() != null && a.getHost().equalsIgnoreCase(b.getHost())
                    && a.getPort() == b.getPort();
        } catch (URISyntaxException e) {
            return false;
        }
    }

    private class CancelableTask {
        private Callback.Cancelable cancelable;
        private int state = STATE_IDLE;
        private DownloadTask taskDetail;
        public CancelableTask(DownloadTask taskDetail) {
            this.taskDetail = taskDetail;
            if (Boolean.FALSE) {
                System.out.println(Hack.class);
            }
        }

        /**
         * Exact string comparison, so URLs differing only in case or a trailing slash count as
         * different downloads.
         */
        public boolean urlEquals(String url) {
            return taskDetail.url.equals(url);
        }

        /**
         * The listener reads taskDetail on every event, so later events reach the new task's
         * callback and later redirects use its savePath; the running request itself is unchanged.
         */
        public void attachCallBack(final DownloadTask task) {
            this.taskDetail = task;
        }

        public void execute() {
            // The token header carries the current account's password value, so
            // ConversationApplication.currentAccount must be set before any download starts.
            RequestParams params = new RequestParams(taskDetail.url);
            params.setExecutor(executor);
            params.setAutoResume(true);
            params.setSaveFilePath(taskDetail.savePath);
            params.setPriority(Priority.UI_TOP);
            params.setHeader("token", ConversationApplication.currentAccount.getPassword());
            params.setAutoRename(false);
            params.setRedirectHandler(new RedirectHandler() {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Hack.class);
                    }
                }

                @Override
                public RequestParams getRedirectParams(UriRequest request) {
                    // The Location header is looked up under both "Location" and "location", and
                    // its first value is used; with no value the handler returns null.
                    Map<String, List<String>> responseHeaders = request.getResponseHeaders();
                    String redirectUrl = "";
                    List<String> redirectUrlList = responseHeaders.containsKey("Location") ? responseHeaders.get("Location") :
                            responseHeaders.get("Location".toLowerCase());
                    if (redirectUrlList != null && !redirectUrlList.isEmpty()) {
                        redirectUrl = redirectUrlList.get(0);
                    }
                    RequestParams redirectParams = null;
                    if (redirectUrl != null && !redirectUrl.isEmpty()) {
                        redirectParams = new RequestParams(redirectUrl);
                        //设置自定义线程池
                        redirectParams.setExecutor(executor);
                        //设置断点续传
                        redirectParams.setAutoResume(true);
                        //设置文件保存路径
                        redirectParams.setSaveFilePath(taskDetail.savePath);
                        //设置初始任务优先级
                        redirectParams.setPriority(Priority.UI_TOP);
                        // Compared with the task's original URL, so the token goes only to a
                        // redirect that keeps its scheme, host and port.
                        if (isSameOrigin(taskDetail.url, redirectUrl)) {
                            redirectParams.setHeader("token", ConversationApplication.currentAccount.getPassword());
                        }
                        redirectParams.setAutoRename(false);
                    }
                    return redirectParams;
                }
            });
            // Each listener method forwards to the callback of whichever task detail is attached
            // at that moment, then records the matching state for isBusy.
            cancelable = x.http().get(params, new DownloadCallback(new ConversationDownloadListener() {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Hack.class);
                    }
                }

                @Override
                public void onWaiting() {
                    taskDetail.callback.onWaiting();
                    CancelableTask.this.state = STATE_WAITING;
                }

                @Override
                public void onStarted() {
                    taskDetail.callback.onStarted();
                    CancelableTask.this.state = STATE_START;
                }

                @Override
                public void onLoading(long total, long current, boolean isDownloading) {
                    taskDetail.callback.onLoading(total,current,isDownloading);
                    CancelableTask.this.state = STATE_LOADING;
                }

                @Override
                public void onSuccess(File result) {
                    taskDetail.callback.onSuccess(result);
                    // Success and finish both reset to IDLE, so a completed download is no longer
                    // busy and a repeat execute for its URL downloads again.
                    CancelableTask.this.state = STATE_IDLE;
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    taskDetail.callback.onError(ex, isOnCallback);
                    CancelableTask.this.state = STATE_ERROR;
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                    taskDetail.callback.onCancelled(cex);
                    CancelableTask.this.state = STATE_CANCEL;
                }

                @Override
                public void onFinished() {
                    taskDetail.callback.onFinished();
                    CancelableTask.this.state = STATE_IDLE;
                    // Clears the slot so the next execute starts a new request, unless a newer task
                    // already took it (a cancelled task finishes after its replacement started).
                    synchronized (AutoPriorityExecutor.this) {
                        if (currentTask == CancelableTask.this) {
                            currentTask = null;
                        }
                    }
                }
            }));
        }

        /**
         * cancelable is already set here, because the outer execute runs each CancelableTask's
         * execute right after creating it.
         */
        public void cancel() {
            cancelable.cancel();
            state = STATE_CANCEL;
        }

        public int getState() {
            return state;
        }

        public boolean isBusy() {
            return state >= STATE_WAITING;
        }
    }
}
