/*
 * Downloads an HLS playlist and then every segment it lists into the playlist's folder, saving
 * each entry's status row through DbUtil and reporting progress to a TSDownLoadCallback.
 * prepareDownloadTsM3u8 starts the playlist download, and its success posts MSG_SUCCESS to the
 * handler. The handler then parses the file in decodeM3u8 and starts one download per segment, and
 * each segment success posts MSG_LOADING with its index. An error from the playlist or from any
 * segment posts MSG_ERROR, which cancels all segments. The segment map, totalduration, parentpath
 * and taskstate are shared by these steps, so prepareDownloadTsM3u8 must run first, and callback
 * methods are invoked on the handler's thread.
 */
package eu.pelnemex.conversations.common.util;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import eu.pelnemex.conversations.common.ConversationDownloadListener;
import eu.pelnemex.conversations.db.DbUtil;
import eu.pelnemex.conversations.model.db.TsDownloadDbInfo;
import eu.pelnemex.conversations.model.own.TsDownloadInfo;

import org.xutils.common.Callback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.TreeMap;

public class DownloadTsUtil {
    /**
     * Per-entry status codes written into TsDownloadDbInfo rows, one for each stage that the
     * download listener reports.
     */
    private final int DOWNLOAD_STATUS_PREPARE = 20;//准备
    private final int DOWNLOAD_STATUS_START = 21;//开始下载
    private final int DOWNLOAD_STATUS_WAITING = 22;//等待下载
    private final int DOWNLOAD_STATUS_STARTED = 23;//已经开始
    private final int DOWNLOAD_STATUS_LOADING = 24;//下载中
    private final int DOWNLOAD_STATUS_SUCCESS = 25;//成功
    private final int DOWNLOAD_STATUS_ERROR = 26;//出错
    private final int DOWNLOAD_STATUS_CANCELLED = 27;//取消
    private final int DOWNLOAD_STATUS_FINISHED = 28;//结束
    /**
     * What codes for handler messages: MSG_ERROR carries the Throwable in obj, MSG_SUCCESS carries
     * the playlist path in obj, and MSG_LOADING carries the finished segment's index in arg1.
     */
    private final int MSG_ERROR = 31;
    private final int MSG_SUCCESS = 32;
    private final int MSG_LOADING = 33;
    /**
     * Values of taskstate returned by getTaskstate: WAITING while the playlist request waits,
     * DOWNLOADING after a segment other than the last-keyed one finishes, SUCCEED when the
     * last-keyed segment finishes, and ERROR after any failure.
     */
    public static final int TASK_WAITING = 0;
    public static final int TASK_DOWNLOADING = 1;
    public static final int TASK_SUCCEED = 2;
    public static final int TASK_ERROR = -1;

    /**
     * Full id passed to prepare; decodeM3u8 uses only the part before the first slash for segment
     * rows.
     */
    private String downloadid;
    private TSDownLoadCallback tsDownLoadCallback;
    private int taskstate;
    private boolean downloadfail;
    /**
     * Folder of the playlist file; segment files are written here, and segment names must resolve
     * inside it.
     */
    private String parentpath;
    /**
     * Segments in playlist order, keyed 0..n-1 without gaps; the key is also the index posted in
     * MSG_LOADING.
     */
    private TreeMap<Integer, TsDownloadInfo> downloadInfoTreeMap = new TreeMap<>();
    /**
     * Assigned only when the playlist download succeeds, and handed to onM3u8Finish.
     */
    private TsDownloadInfo m3u8tsDownloadInfo;
    /**
     * Sum of all segment durations as written in the playlist's #EXTINF tags, filled by decodeM3u8
     * before any progress message is handled.
     */
    private float totalduration = 0;


    public interface TSDownLoadCallback {
        public void onStarted();

        public void onWaiting();

        public void onError(Throwable ex);

        public void onLoading(int index, float totalduration, float currentduration, TreeMap<Integer, TsDownloadInfo> downloadInfoTreeMap);

        public void onM3u8Finish(TsDownloadInfo tsDownloadInfo);

        public void onSuccess();

        public void onFinish();
    }

    /**
     * 准备下载，数据库保存任务
     *
     * @param path
     */
    public void prepareDownloadTsM3u8(String path, String downloadid, TSDownLoadCallback callback) {
        // Runs the reset and the start of the request under a lock on UploadTsTask.class, so
        // concurrent prepare calls, on this or any other instance, run one at a time.
        synchronized (UploadTsTask.class) {

            this.downloadid = downloadid;
            downloadInfoTreeMap.clear();
            // The sum of durations starts again for each playlist.
            totalduration = 0;
            tsDownLoadCallback = callback;
            // This local shadows the m3u8tsDownloadInfo field; the field is assigned only in the
            // playlist's onSuccess.
            TsDownloadInfo m3u8tsDownloadInfo = new TsDownloadInfo();
            TsDownloadDbInfo tsDownloadDbInfo = new TsDownloadDbInfo();
            tsDownloadDbInfo.setDownloadid(downloadid);
            tsDownloadDbInfo.setStatus(DOWNLOAD_STATUS_PREPARE);
            // The row is saved before the path is checked. An empty path therefore leaves a
            // PREPARE row with no download and no callback, and a path without a slash throws
            // IllegalArgumentException after the row exists.
            DbUtil.INSTANCE.saveTsDownloadDbInfo(tsDownloadDbInfo);
            m3u8tsDownloadInfo.setTsDownloadDbInfo(tsDownloadDbInfo);
            if (!TextUtils.isEmpty(path)) {
                if (path.contains("/")) {

                    // For "/data/v/index.m3u8" the parent is "/data/v"; segment names from the
                    // playlist are later resolved against it.
                    parentpath = path.substring(0, path.lastIndexOf("/"));
                    downloadTsM3u8(m3u8tsDownloadInfo, path);

                } else {
                    throw new IllegalArgumentException("path wrong");
                }
            }
        }
    }

    /**
     * Fetches the playlist from the /download/ endpoint for the full downloadid into path. The
     * listener mirrors each stage into the row's status, and only success or error reach the
     * handler.
     */
    void downloadTsM3u8(final TsDownloadInfo tsDownloadInfo, final String path) {
        String url = UrlUtil.host("https://sns.valrera.com") + "/download/" + tsDownloadInfo.getTsDownloadDbInfo().getDownloadid();

        Callback.Cancelable cancelable = HttpUtil.INSTANCE.downloadTSVideo(url, path, new DownloadCallback(new ConversationDownloadListener() {
            @Override
            public void onWaiting() {
                Log.v("tsvideo", "waiting");

                tsDownloadInfo.getTsDownloadDbInfo().setStatus(DOWNLOAD_STATUS_WAITING);
                DbUtil.INSTANCE.saveTsDownloadDbInfo(tsDownloadInfo.getTsDownloadDbInfo());
                // Only the playlist's waiting stage sets taskstate; segment waits leave it
                // unchanged.
                taskstate = TASK_WAITING;
            }

            @Override
            public void onStarted() {
                Log.v("tsvideo", "onStarted");
                tsDownloadInfo.getTsDownloadDbInfo().setStatus(DOWNLOAD_STATUS_STARTED);
                DbUtil.INSTANCE.saveTsDownloadDbInfo(tsDownloadInfo.getTsDownloadDbInfo());
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                Log.v("tsvideo", "onLoading");
                tsDownloadInfo.getTsDownloadDbInfo().setStatus(DOWNLOAD_STATUS_LOADING);
                DbUtil.INSTANCE.saveTsDownloadDbInfo(tsDownloadInfo.getTsDownloadDbInfo());
            }

            @Override
            public void onSuccess(File result) {
                Log.v("tsvideo", "sucess");
                tsDownloadInfo.getTsDownloadDbInfo().setStatus(DOWNLOAD_STATUS_SUCCESS);
                m3u8tsDownloadInfo = tsDownloadInfo;
                DbUtil.INSTANCE.saveTsDownloadDbInfo(tsDownloadInfo.getTsDownloadDbInfo());
                // Parsing is handed to the handler so that decodeM3u8, the segment map and the
                // callbacks all run on the handler's thread.
                Message message = handler.obtainMessage(MSG_SUCCESS);
                message.obj = path;
                handler.sendMessage(message);

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.v("tsvideo", ex.toString());
                tsDownloadInfo.getTsDownloadDbInfo().setStatus(DOWNLOAD_STATUS_ERROR);
                DbUtil.INSTANCE.saveTsDownloadDbInfo(tsDownloadInfo.getTsDownloadDbInfo());
                Message message;
                message = handler.obtainMessage(MSG_ERROR);
                message.obj = ex;
                handler.sendMessage(message);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                Log.v("tsvideo", cex.toString());
                tsDownloadInfo.getTsDownloadDbInfo().setStatus(DOWNLOAD_STATUS_CANCELLED);
                DbUtil.INSTANCE.saveTsDownloadDbInfo(tsDownloadInfo.getTsDownloadDbInfo());
            }

            @Override
            public void onFinished() {
                Log.v("tsvideo", "finish");
                tsDownloadInfo.getTsDownloadDbInfo().setStatus(DOWNLOAD_STATUS_FINISHED);
                DbUtil.INSTANCE.saveTsDownloadDbInfo(tsDownloadInfo.getTsDownloadDbInfo());
            }

        }));

        // START is saved after the request has been handed to HttpUtil, and the Cancelable is kept
        // on the entry.
        tsDownloadInfo.getTsDownloadDbInfo().setStatus(DOWNLOAD_STATUS_START);
        DbUtil.INSTANCE.saveTsDownloadDbInfo(tsDownloadInfo.getTsDownloadDbInfo());
        tsDownloadInfo.setCancelable(cancelable);
    }


    /**
     * Downloads one segment to parentpath/fname from the same endpoint with fname appended. index
     * is the segment's map key and comes back in MSG_LOADING on success.
     */
    void downloadTsVideo(final TsDownloadInfo tsDownloadInfo, final int index) {
        Log.v("downloadTs", "fname=" + tsDownloadInfo.getTsDownloadDbInfo().getFname());
        String fileName = parentpath + "/" + tsDownloadInfo.getTsDownloadDbInfo().getFname();
        String url = UrlUtil.host("https://sns.valrera.com") + "/download/" + tsDownloadInfo.getTsDownloadDbInfo().getDownloadid() + "/" + tsDownloadInfo.getTsDownloadDbInfo().getFname();
        Callback.Cancelable cancelable = HttpUtil.INSTANCE.downloadTSVideo(url, fileName, new DownloadCallback(new ConversationDownloadListener() {
            @Override
            public void onWaiting() {
                Log.v("tsvideo", "waiting");
                tsDownloadInfo.getTsDownloadDbInfo().setStatus(DOWNLOAD_STATUS_WAITING);
                DbUtil.INSTANCE.saveTsDownloadDbInfo(tsDownloadInfo.getTsDownloadDbInfo());
            }

            @Override
            public void onStarted() {
                Log.v("tsvideo", "onStarted");
                tsDownloadInfo.getTsDownloadDbInfo().setStatus(DOWNLOAD_STATUS_STARTED);
                DbUtil.INSTANCE.saveTsDownloadDbInfo(tsDownloadInfo.getTsDownloadDbInfo());
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                Log.v("tsvideo", "onLoading");
                tsDownloadInfo.getTsDownloadDbInfo().setStatus(DOWNLOAD_STATUS_LOADING);
                DbUtil.INSTANCE.saveTsDownloadDbInfo(tsDownloadInfo.getTsDownloadDbInfo());
            }

            @Override
            public void onSuccess(File result) {
                Log.v("tsvideo", "sucess");
                tsDownloadInfo.getTsDownloadDbInfo().setStatus(DOWNLOAD_STATUS_SUCCESS);
                DbUtil.INSTANCE.saveTsDownloadDbInfo(tsDownloadInfo.getTsDownloadDbInfo());

                // Only the index is sent; the handler looks up durations in the map by key.
                Message message = handler.obtainMessage(MSG_LOADING);
                message.arg1 = index;
                handler.sendMessage(message);

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.v("tsvideo", ex.toString());
                tsDownloadInfo.getTsDownloadDbInfo().setStatus(DOWNLOAD_STATUS_ERROR);
                DbUtil.INSTANCE.saveTsDownloadDbInfo(tsDownloadInfo.getTsDownloadDbInfo());
                Message message;

                message = handler.obtainMessage(MSG_ERROR);
                message.obj = ex;
                handler.sendMessage(message);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                Log.v("tsvideo", cex.toString());
                tsDownloadInfo.getTsDownloadDbInfo().setStatus(DOWNLOAD_STATUS_CANCELLED);
                DbUtil.INSTANCE.saveTsDownloadDbInfo(tsDownloadInfo.getTsDownloadDbInfo());
            }

            @Override
            public void onFinished() {
                Log.v("tsvideo", "finish");
                tsDownloadInfo.getTsDownloadDbInfo().setStatus(DOWNLOAD_STATUS_FINISHED);
                DbUtil.INSTANCE.saveTsDownloadDbInfo(tsDownloadInfo.getTsDownloadDbInfo());
            }

        }));


        tsDownloadInfo.getTsDownloadDbInfo().setStatus(DOWNLOAD_STATUS_START);
        DbUtil.INSTANCE.saveTsDownloadDbInfo(tsDownloadInfo.getTsDownloadDbInfo());
        tsDownloadInfo.setCancelable(cancelable);
    }


    /**
     * Reads the downloaded playlist and collects one entry per #EXTINF line, using the following
     * line as the file name. It then starts every segment download at once.
     */
    void decodeM3u8(String filepath) {
        float duration;
        String fname;
        // For an id "abc/def" each segment row gets "abc"; this local downloadid shadows the
        // field.
        String[] downloadids = downloadid.split("/");
        String downloadid = downloadids[0];
        String content = TxtReader.getString(filepath);
        Log.v("m3u8txt", content);
        // TxtReader has already dropped carriage returns, so splitting on newline yields bare
        // lines.
        String strs[] = content.split("\n");
        for (int i = 0; i < strs.length; i++) {
            Log.v("m3u8txt", i + strs[i]);
            if (strs[i].startsWith("#EXTINF:")) {
                // Drops the 8 characters of "#EXTINF:" and anything from the comma on.
                // "#EXTINF:10.0," and "#EXTINF:10.0,title" both give 10.0.
                duration = Float.valueOf(strs[i].substring(8).split(",")[0]);
                // The line after an #EXTINF tag is consumed here as the segment name, so the outer
                // loop does not examine it again.
                i++;
                fname = strs[i];
                Log.v("m3u8txt", "duration=" + duration);
                Log.v("m3u8txt", "fname=" + fname);
                // Names such as "../x.ts", or absolute paths that resolve outside parentpath, are
                // dropped with no row and no download.
                if (!isInsideParentPath(fname)) {
                    continue;
                }

                TsDownloadInfo tsDownloadInfo = new TsDownloadInfo();
                TsDownloadDbInfo tsDownloadDbInfo = new TsDownloadDbInfo();
                tsDownloadDbInfo.setDownloadid(downloadid);
                tsDownloadDbInfo.setDuration(duration + "");
                tsDownloadDbInfo.setFname(fname);
                tsDownloadDbInfo.setStatus(DOWNLOAD_STATUS_PREPARE);
                tsDownloadInfo.setTsDownloadDbInfo(tsDownloadDbInfo);
                // Using the current size as the key keeps keys consecutive even when names are
                // skipped, and the index loops below and in the handler depend on that.
                downloadInfoTreeMap.put(downloadInfoTreeMap.size(), tsDownloadInfo);
            }
        }

        if (downloadInfoTreeMap != null && downloadInfoTreeMap.size() > 0) {
            downloadfail = false;
            // Durations 10, 10 and 5 give totalduration 25. Each segment is started here with its
            // key as index, and the requests do not wait for each other.
            for (int i = 0; i < downloadInfoTreeMap.size(); i++) {
                totalduration += Float.valueOf(downloadInfoTreeMap.get(i).getTsDownloadDbInfo().getDuration());
                downloadTsVideo(downloadInfoTreeMap.get(i), i);
            }
        }


    }

    /**
     * Canonicalizes both the folder and the joined name, which resolves "..", then checks that the
     * target starts with the folder plus a separator. This way a folder "/v" does not accept
     * "/video/x.ts", and an IOException counts as outside.
     */
    private boolean isInsideParentPath(String fname) {
        try {
            String base = new File(parentpath + "/").getCanonicalPath();
            String target = new File(parentpath + "/" + fname).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Cancels every segment request; the playlist request is not in the map and is not cancelled
     * here.
     */
    public void cancelDownload() {
        for (Map.Entry<Integer, TsDownloadInfo> entry : downloadInfoTreeMap.entrySet()) {
            entry.getValue().getCancelable().cancel();
        }
    }


    public int getTaskstate() {
        return taskstate;
    }


    /**
     * Built without a Looper argument, so it binds to the Looper of the thread that creates this
     * object, and every TSDownLoadCallback method is called on that thread.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_ERROR:
                    // A single failure ends the whole task: the remaining segments are cancelled,
                    // then onError and onFinish are called.
                    taskstate = TASK_ERROR;
                    cancelDownload();
                    tsDownLoadCallback.onError((Throwable) msg.obj);
                    tsDownLoadCallback.onFinish();
                    break;
                case MSG_SUCCESS:
                    // Parses the playlist and starts the segment downloads before onM3u8Finish, so
                    // the map is already filled when the callback sees it.
                    decodeM3u8((String) msg.obj);
                    tsDownLoadCallback.onM3u8Finish(m3u8tsDownloadInfo);
                    break;
                case MSG_LOADING:
                    float duration = 0;
                    int loadingindex;
                    loadingindex = msg.arg1;
                    // The key that just finished decides the outcome. The highest key reports full
                    // progress and success, while any other key reports the summed durations of
                    // keys 0 through itself.
                    if (loadingindex == downloadInfoTreeMap.size() - 1) {
                        taskstate = TASK_SUCCEED;
                        tsDownLoadCallback.onLoading(loadingindex, totalduration, totalduration, downloadInfoTreeMap);
                        tsDownLoadCallback.onSuccess();
                        tsDownLoadCallback.onFinish();
                    } else {
                        taskstate = TASK_DOWNLOADING;
                        // With durations 10, 10 and 5, index 1 finishing reports 20 of 25; index 2
                        // reports 25 of 25, then onSuccess and onFinish.
                        for (int i = 0; i <= loadingindex; i++) {
                            duration += Float.valueOf(downloadInfoTreeMap.get(i).getTsDownloadDbInfo().getDuration());

                        }
                        tsDownLoadCallback.onLoading(loadingindex, totalduration, duration, downloadInfoTreeMap);
                    }

                    break;
            }
        }
    };

    /**
     * Reads a whole text stream as GBK and rebuilds it with a newline after every line, so
     * carriage returns are dropped and the result always ends in a newline. Read errors are
     * printed, and the text read so far is returned.
     */
    public static class TxtReader {
        public static String getString(InputStream inputStream) {
            InputStreamReader inputStreamReader = null;
            try {
                inputStreamReader = new InputStreamReader(inputStream, "gbk");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            BufferedReader reader = new BufferedReader(inputStreamReader);
            StringBuffer sb = new StringBuffer("");
            String line;
            try {
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                    sb.append("\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return sb.toString();
        }

        /**
         * Opens the file at path and delegates to the stream overload.
         */
        public static String getString(String path) {
            FileInputStream fisTxt = null;
            File saveFileTxt = new File(path);
            try {
                fisTxt = new FileInputStream(saveFileTxt);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }


            return getString(fisTxt);
        }
    }


}
