/*
 * Tracks transfer tasks for segmented m3u8/TS video, keeping upload tasks and download helpers in
 * two maps keyed by task id so they can be found or cancelled later. Each map is locked on itself
 * whenever it is read or changed. restartUploadTask rebuilds an upload from a saved playlist in
 * three steps: it creates a task, queues every segment file, then queues the completion step with
 * the playlist and preview paths. Starting a single download first cancels and forgets every
 * tracked download.
 */
package eu.pelnemex.conversations.common.util;

import android.util.Pair;

import com.dodola.rocoo.Hack;

import eu.pelnemex.conversations.video.M3u8;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

public enum  TransferTsManager {
    INSTANCE;
    private Map<String,MultiCallbackUploadTask> uploadTaskMap;
    private Map<String,DownloadTsUtil> downloadTaskMap;
    TransferTsManager(){
        uploadTaskMap = new HashMap<>();
        downloadTaskMap = new HashMap<>();
        if (Boolean.FALSE) {
            System.out.println(Hack.class);
        }
    }
    /**
     * 创建新的异步上传任务
     */
    public MultiCallbackUploadTask newUploadTask(String taskId,String tuid) {
        synchronized (uploadTaskMap) {
            final MultiCallbackUploadTask task = new MultiCallbackUploadTask(taskId);
            // The upload starts before the task is stored. Reusing a task id replaces the old map
            // entry without cancelling it, so the old task can no longer be reached through
            // getTask or cancelUpload(String).
            task.startUploadVideo(taskId,tuid);
            uploadTaskMap.put(taskId, task);
            return task;

        }
    }
    public void cancelUpload(MultiCallbackUploadTask task){
        synchronized (uploadTaskMap) {
            if (task != null){
                task.cancelUpload();
                // Removal goes by the task's own id, so if a newer task was registered under that
                // id, the newer entry is the one removed.
                uploadTaskMap.remove(task.getTaskId());
            }
        }
    }
    public void cancelUpload(String taskId){
        synchronized (uploadTaskMap) {
            // An unknown id does nothing.
            if (uploadTaskMap.get(taskId) != null) {
                uploadTaskMap.get(taskId).cancelUpload();
                uploadTaskMap.remove(taskId);
            }
        }
    }

    public void addUploadCallback(MultiCallbackUploadTask task, UploadTsTask.TSUpLoadCallback callback){
            // This takes no lock and ignores the map; the callback goes straight to the given
            // task.
            task.addUploadCallback(callback);
    }
    public MultiCallbackUploadTask  getTask(String taskId){
        synchronized (uploadTaskMap) {
            return uploadTaskMap.get(taskId);
        }
    }
    public MultiCallbackUploadTask restartUploadTask(String taskId, String tuid,String m3u8Path,String previewPath) throws FileNotFoundException {
        M3u8 m3u8 = M3u8.loadM3u8File(m3u8Path);
        File preview = new File(previewPath);
        // The playlist is loaded before this check, but a missing preview file throws before any
        // task is created or registered.
        if (!preview.exists()){
            throw new FileNotFoundException("m3u8 video preview "+previewPath+" missed");
        }
        MultiCallbackUploadTask task = INSTANCE.newUploadTask(taskId,tuid);
        // Segments are queued in the order listParts returns them, and only the file of each pair
        // is used.
        for (Pair<File, Float> filePart:m3u8.listParts()) {
            task.prepareUploadVideo(filePart.first.getAbsolutePath());
        }
        task.prepareUploadComplete(m3u8Path,previewPath);
        return task;
    }




    /**
     * 创建新的异步下载任务
     */
    public DownloadTsUtil newDownloadTask(String savePath, String taskId , DownloadTsUtil.TSDownLoadCallback callback) {
        synchronized (downloadTaskMap) {
            DownloadTsUtil util = new DownloadTsUtil();
            // The helper is prepared before it is stored; reusing a task id replaces the earlier
            // entry without cancelling it.
            util.prepareDownloadTsM3u8(savePath,taskId, callback);
            downloadTaskMap.put(taskId, util);
            return util;

        }
    }


    public DownloadTsUtil newSingleDownloadTask(String savePath, String taskId, DownloadTsUtil.TSDownLoadCallback callback){
        // Cancels and forgets every tracked download first, so right afterwards only the new one
        // is tracked.
        cancelAllDownload();
        return newDownloadTask(savePath,taskId,callback);
    }
    public  void cancelAllDownload(){
        // Cancelling and clearing happen under one lock, so no download can be registered between
        // the two steps.
        synchronized (downloadTaskMap) {
            for (Map.Entry<String, DownloadTsUtil> entry : downloadTaskMap.entrySet()) {
                entry.getValue().cancelDownload();
            }
            downloadTaskMap.clear();
        }
    }



}
