/*
 * Wraps an upload task so that one running upload can report to many listeners. startUploadVideo
 * installs a single callback on the parent task. That callback records the state, the error code
 * and the result, then relays each event to every callback registered under a random key.
 * Listeners can be added and removed at any time. All map access and relaying hold the lock on the
 * class object, and that lock is shared by every instance. cancelUpload drops all listeners before
 * cancelling the parent upload.
 */
package eu.pelnemex.conversations.common.util;

import eu.pelnemex.conversations.model.own.TsUploadInfo;
import eu.pelnemex.conversations.model.own.UploadInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class MultiCallbackUploadTask extends UploadTsTask{

    /**
     * States reported by getTaskState: waiting, uploading and succeeded count up as the upload
     * progresses, and error is the only negative value.
     */
    public static final int TASK_WAITING = 0;
    public static final int TASK_UPLOADING = 1;
    public static final int TASK_SUCCEED = 2;
    public static final int TASK_ERROR = -1;

    /**
     * Means no error code has been received yet; it is replaced only when onError stores the
     * reported code.
     */
    public static final int DEFAULT_TASK_ERROR_CODE = Integer.MIN_VALUE;

    private int taskState = TASK_WAITING;
    private int taskErrorCode = DEFAULT_TASK_ERROR_CODE;

    private Map<String,TSUpLoadCallback> callbackMap = new HashMap<>();

    /**
     * Result last passed to onSuccess; it stays null until an upload succeeds.
     */
    public UploadInfo uploadInfo;

    /**
     * Set together with m3u8Path by prepareUploadComplete; before that call the path stays an
     * empty string.
     */
    public boolean m3u8Added = false;
    private String m3u8Path = "";
    public MultiCallbackUploadTask(String taskId) {
        super(taskId);
    }

    private String getParentDirectory(String file){
        File f = new File(file);
        String path = null;
        if(f.exists()){
            path = f.getParent();
        }
        return path;
    }

    @Override
    public void prepareUploadVideo(String filePath){
        super.prepareUploadVideo(filePath);
    }

    @Override
    public void prepareUploadComplete(String filePath,String previewPath){
        super.prepareUploadComplete(filePath,previewPath);
        m3u8Added = true;
        m3u8Path = filePath;
    }

    public void startUploadVideo(String vid,String tuid) {

        // Resets the state so a restarted upload reports waiting until its first progress event.
        // taskErrorCode is not reset here, so a code from an earlier failure still shows after a
        // restart.
        taskState = TASK_WAITING;

        super.startUploadVideo(vid, tuid, new TSUpLoadCallback() {
            @Override
            public void onSuccess(UploadInfo result) {
                // The result and state are stored before relaying, so a listener that reads
                // uploadInfo or getTaskState inside onSuccess already sees success. Listener code
                // runs while the class lock is held, so add and remove calls on other threads wait
                // until it returns.
                synchronized (MultiCallbackUploadTask.class){
                    MultiCallbackUploadTask.this.uploadInfo = result;
                    taskState = TASK_SUCCEED;
                    for (Map.Entry<String,TSUpLoadCallback> entry:callbackMap.entrySet()){
                        TSUpLoadCallback callback = entry.getValue();
                        callback.onSuccess(result);
                    }
                }
            }

            @Override
            public void onError(int index, int code, UploadInfo info) {
                synchronized (MultiCallbackUploadTask.class){
                    taskState = TASK_ERROR;
                    taskErrorCode = code;
                    for (Map.Entry<String,TSUpLoadCallback> entry:callbackMap.entrySet()){
                        TSUpLoadCallback callback = entry.getValue();
                        callback.onError(index,code,info);
                    }
                }
            }

            @Override
            public void onUploading(TreeMap<Integer, TsUploadInfo> tsUploadInfoTreeMap) {
                synchronized (MultiCallbackUploadTask.class){
                    taskState = TASK_UPLOADING;
                    for (Map.Entry<String,TSUpLoadCallback> entry:callbackMap.entrySet()){
                        TSUpLoadCallback callback = entry.getValue();
                        callback.onUploading(tsUploadInfoTreeMap);
                    }
                }
            }

            // Only relays the event. The state stays whatever onSuccess or onError last set.
            @Override
            public void onFinish() {
                synchronized (MultiCallbackUploadTask.class){
                    for (Map.Entry<String,TSUpLoadCallback> entry:callbackMap.entrySet()){
                        TSUpLoadCallback callback = entry.getValue();
                        callback.onFinish();
                    }
                }
            }
        });
    }

    @Override
    public void cancelUpload(){
        // Clearing first means any callbacks the parent raises while cancelling reach no listener.
        clearCallback();
        super.cancelUpload();
    }

    public String addUploadCallback(TSUpLoadCallback callback){
        synchronized (MultiCallbackUploadTask.class){
            // Each registration gets a fresh UUID key, so the same callback added twice is stored
            // twice and called twice per event. The returned key is the only handle removeCallback
            // accepts.
            String key = UUID.randomUUID().toString();
            callbackMap.put(key,callback);
            return key;
        }
    }

    public void removeCallback(String key){
        synchronized (MultiCallbackUploadTask.class){
            // An unknown or already removed key leaves the map unchanged.
            callbackMap.remove(key);
        }
    }

    public void clearCallback(){
        synchronized (MultiCallbackUploadTask.class){
            callbackMap.clear();
        }
    }

    public int getTaskState() {
        return taskState;
    }

    public int getTaskErrorCode() {
        return taskErrorCode;
    }

    public String getM3u8Path() {
        return m3u8Path;
    }
}
