/*
 * Uploads video segments one at a time as they are produced, then sends a completion request for
 * the playlist once every segment has succeeded. Each upload is tracked in an index-ordered map,
 * and its status is saved through DbUtil. Network callbacks only post messages to a Handler, which
 * reports to a TSUpLoadCallback. Call startUploadVideo first, then tsFinish once per segment, then
 * m3u8Finish once. The first error cancels the other running requests and silences every later
 * report.
 */
package eu.pelnemex.conversations.common.util;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.android.volley.VolleyError;

import eu.pelnemex.conversations.common.Constants;
import eu.pelnemex.conversations.common.HttpRequestModel;
import eu.pelnemex.conversations.db.DbUtil;
import eu.pelnemex.conversations.model.db.TsDbInfo;
import eu.pelnemex.conversations.model.db.TsDownloadDbInfo;
import eu.pelnemex.conversations.model.own.TsUploadInfo;
import eu.pelnemex.conversations.model.own.UploadInfo;
import eu.pelnemex.conversations.utils.UploadInterface;

import org.xutils.common.Callback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class UploadTsTask implements UploadInterface {
  /**
   * mergeFiles joins these files, in list order, into one new file.
   */
  List<File> tempFiles = new ArrayList<>();
  /**
   * The file most recently built by getFile; each call resets it first.
   */
  File finalFile;
  private String uploadvid;
  private String uid;
  /**
   * Set by startUploadVideo; every message the handler processes reports through it, so it must be
   * set before any upload starts.
   */
  private TSUpLoadCallback tsUpLoadCallback;
  /**
   * Preview image path passed to the completion request once all segments are done.
   */
  private String mcapturepath;
  private List<TsDbInfo> tsDbInfoList = new ArrayList<>();
  private List<String> tslist = new ArrayList<>();
  private List<TsDbInfo> successList = new ArrayList<>();
  private List<TsDbInfo> failList = new ArrayList<>();
  private final String taskId;

  /**
   * Cancels every entry that has a pending request. It leaves status and haserror unchanged, so
   * the callback may still receive results that were already posted.
   */
  public void cancelUpload() {
    for (Map.Entry<Integer, TsUploadInfo> entry : uploadInfoTreeMap.entrySet()) {
      // The playlist entry has no request until the completion is sent, nor has a part whose file
      // was missing.
      if (entry.getValue().getCancelable() != null) {
        entry.getValue().getCancelable().cancel();
      }
    }
  }

  public String getTaskId() {
    return taskId;
  }

  private List<TsDownloadDbInfo> downloadInfoList = new ArrayList<>();
  /**
   * Set by the first MSG_ERROR; after that the handler drops every message, so onError and
   * onFinish are reported only once.
   */
  private boolean haserror = false;
  /**
   * Message kinds posted to the handler and statuses saved for each entry; the playlist entry also
   * uses status 0 for "completion not sent".
   */
  private final int MSG_ERROR = 0, MSG_UPLOADING = 1, MSG_SCUCCESS = 2, UPLOAD_STATUS_START = 11,
      UPLOAD_STATUS_UPLOADING = 12, UPLOAD_STATUS_SUCCESS = 13, UPLOAD_STATUS_FAIL = 14;
  private String previewImagePath = "";
  /**
   * Index and code of the failed entry, copied when the error is handled.
   */
  public int errorIndex = 0;
  public int errorCode = 0;
  /**
   * Becomes true once the playlist entry exists; until then hasFinish stays false and no
   * completion is sent.
   */
  private boolean m3u8upload = false;

  /**
   * 上传进度记录
   */
  private TreeMap<Integer, TsUploadInfo> uploadInfoTreeMap = new TreeMap();

  /**
   * onUploading follows each segment success, onSuccess then onFinish follow completion, and
   * onError then onFinish follow the first failure.
   */
  public interface TSUpLoadCallback {
    void onSuccess(UploadInfo uploadInfo);

    void onError(int index, int errorcode, UploadInfo uploadInfo);

    void onUploading(TreeMap<Integer, TsUploadInfo> uploadInfoTreeMap);

    void onFinish();
  }

  /**
   * 上传进度
   */
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      if (haserror) {
        return;
      }
      boolean hasFinish = m3u8upload;
      TsUploadInfo targetInfo;
      switch (msg.what) {
        case MSG_ERROR:
          haserror = true;
          //循环取消其它上传中任务
          targetInfo = (TsUploadInfo) msg.obj;
          for (Map.Entry<Integer, TsUploadInfo> next : uploadInfoTreeMap.entrySet()) {
            if (next.getValue().getTsDbInfo().getStatus() == UPLOAD_STATUS_UPLOADING && next.getValue().getCancelable() != null) {
              next.getValue().getCancelable().cancel();
            }
          }
          //上传失败
          errorIndex = targetInfo.getTsDbInfo().getTsindex();
          errorCode = targetInfo.getTsDbInfo().getErrorcode();
          tsUpLoadCallback.onError(targetInfo.getTsDbInfo().getTsindex(), errorCode,
              targetInfo.getUploadInfo());
          tsUpLoadCallback.onFinish();
          break;
        case MSG_UPLOADING:
          if (m3u8upload) {
            // Checks only the segment keys and skips the last key, which is the playlist. Example:
            // three segments plus the playlist give size 4, so keys 0–2 are checked; if all are
            // status 13 and key 3 is still 0, completion is sent.
            for (int i = 0; i < uploadInfoTreeMap.size() - 1; i++) {
              if (uploadInfoTreeMap.get(i).getTsDbInfo().getStatus() != UPLOAD_STATUS_SUCCESS) {
                hasFinish = false;
                break;
              }
            }
          }
          // Status 0 means the completion has not been sent yet, so it goes out only once.
          if (hasFinish && uploadInfoTreeMap.get(uploadInfoTreeMap.size() - 1).getTsDbInfo().getStatus() == 0) {
            // uploadComplete sets the playlist entry to UPLOADING, so later MSG_UPLOADING messages
            // no longer match status 0.
            uploadComplete(uid, mcapturepath,
                uploadInfoTreeMap.get(uploadInfoTreeMap.size() - 1));
          }
          tsUpLoadCallback.onUploading(uploadInfoTreeMap);
          break;
        // msg.obj is the UploadInfo parsed from the completion response.
        case MSG_SCUCCESS:
          tsUpLoadCallback.onUploading(uploadInfoTreeMap);
          tsUpLoadCallback.onSuccess((UploadInfo) msg.obj);
          tsUpLoadCallback.onFinish();
          break;
      }
    }
  };

  public UploadTsTask(String taskId) {
    this.taskId = taskId;
  }

  /**
   * Clears the map so segment indices restart at 0; haserror and m3u8upload keep their values.
   */
  public void startUploadVideo(String vid, String uid, TSUpLoadCallback tsUpLoadCallback) {
    this.uid = uid;
    this.uploadvid = vid;
    this.tsUpLoadCallback = tsUpLoadCallback;
    uploadInfoTreeMap.clear();
  }

  public void prepareUploadVideo(String filename) {
    // The class-wide lock makes reading the size and inserting one step across callers of this
    // method, so two segments can't get the same index.
    synchronized (UploadTsTask.class) {
      TsUploadInfo tsUploadInfo = new TsUploadInfo();
      TsDbInfo tsDbInfo = new TsDbInfo(uploadvid, filename);
      // For example, two entries already present give this segment index 2.
      tsDbInfo.setTsindex(uploadInfoTreeMap.size());
      tsDbInfo.setStatus(UPLOAD_STATUS_START);
      DbUtil.INSTANCE.saveTsDbInfo(tsDbInfo);
      tsUploadInfo.setTsDbInfo(tsDbInfo);
      uploadInfoTreeMap.put(tsDbInfo.getTsindex(), tsUploadInfo);
      upLoadVideo(uid, tsUploadInfo);
    }
  }

  /**
   * Adds the playlist entry at the next index with status 0, then posts a check.
   */
  public void prepareUploadComplete(String m3u8filename, String mcapturepath) {
    TsUploadInfo tsUploadInfo = new TsUploadInfo();
    TsDbInfo tsDbInfo = new TsDbInfo();
    tsDbInfo.setVid(uploadvid);
    tsDbInfo.setTsindex(uploadInfoTreeMap.size());
    tsDbInfo.setM3u8filename(m3u8filename);
    tsDbInfo.setStatus(0);
    DbUtil.INSTANCE.saveTsDbInfo(tsDbInfo);
    tsUploadInfo.setTsDbInfo(tsDbInfo);
    uploadInfoTreeMap.put(tsDbInfo.getTsindex(), tsUploadInfo);
    m3u8upload = true;
    this.mcapturepath = mcapturepath;
    previewImagePath = mcapturepath;
    // Checks for completion now too, in case every segment's success was handled already.
    handler.sendEmptyMessage(MSG_UPLOADING);
  }

  public String getPreviewImagePath() {
    return previewImagePath;
  }

  /**
   * The name is the current time to the second plus ".ts", with a "temp" prefix when istemp is
   * set, inside a "ts" folder on external storage that is created when missing; two calls in the
   * same second give the same name.
   */
  private File getFile(boolean istemp) {
    finalFile = null;
    SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss",
        Locale.getDefault());
    String date = sDateFormat.format(new Date());
    String saveFileName = date + ".ts";
    if (istemp) {
      saveFileName = "temp" + saveFileName;
    }
    File dir = null;
    try {
      dir = new File(Environment.getExternalStorageDirectory().getCanonicalFile() + "/ts");
    } catch (IOException e) {
      e.printStackTrace();
    }
    if (!dir.exists() || dir == null) {
      dir.mkdirs();
    }
    finalFile = new File(dir, saveFileName);
    return finalFile;
  }

  /**
   * Copies each temp file through an 8 KB buffer; any exception is printed and swallowed.
   */
  public void mergeFiles() {
    try {
      File saveFile = getFile(false);
      FileOutputStream fos = new FileOutputStream(saveFile);
      RandomAccessFile ra = null;
      for (int i = 0; i < tempFiles.size(); i++) {
        ra = new RandomAccessFile(tempFiles.get(i), "r");
        byte[] buf = new byte[1024 * 8];
        int hasRead = 0;
        while ((hasRead = ra.read(buf)) != -1) {
          fos.write(buf, 0, hasRead);
        }
      }
      ra.close();
      fos.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Sends the segment at its full path and, on success, keeps only the base name in tsfilename,
   * saves the entry, and posts MSG_UPLOADING.
   */
  void upLoadVideo(String id, final TsUploadInfo tsUploadInfo) {
    // The base name is the last path component, e.g. "/a/b/3.ts" gives "3.ts".
    String pathParts[] = tsUploadInfo.getTsDbInfo().getTsfilename().split("/");
    final String filename = pathParts[pathParts.length - 1];
    HttpRequestModel requestModel = UrlUtil
        .getUploadChatVideoRequest(tsUploadInfo.getTsDbInfo().getTsfilename(),
            "ts", id, tsUploadInfo.getTsDbInfo().getVid(), filename);
    Callback.Cancelable cancelable = HttpUtil.INSTANCE.sendUploadTsRequest(requestModel,
        new VolleyListener() {
          @Override
          public void onSuccess(HttpRequestModel model, String result) {
            tsUploadInfo.getTsDbInfo().setStatus(UPLOAD_STATUS_SUCCESS);
            tsUploadInfo.getTsDbInfo().setTsfilename(filename);
            DbUtil.INSTANCE.saveTsDbInfo(tsUploadInfo.getTsDbInfo());
            Message msg = handler.obtainMessage(MSG_UPLOADING);
            msg.obj = tsUploadInfo;
            handler.sendMessage(msg);
          }

          @Override
          public void onError(HttpRequestModel model, int errorcode, VolleyError volleyError) {
            // These four relationship codes are handled as a successful upload, so the segment
            // still counts toward completion.
            switch (errorcode) {
              case Constants.NetErrorCode.SEND_USER_BLOCK_ME:
              case Constants.NetErrorCode.SEND_USER_BLOCK_HIM:
              case Constants.NetErrorCode.SEND_USER_WAITING_CONFIRM:
              case Constants.NetErrorCode.SEND_USER_UNFRIEND:
                onSuccess(model, "");
                break;
              default:
                // Every other code is saved as UPLOAD_FAILED, whatever the server returned.
                Message msg = handler.obtainMessage(MSG_ERROR);
                tsUploadInfo.getTsDbInfo().setStatus(UPLOAD_STATUS_FAIL);
                tsUploadInfo.getTsDbInfo().setErrorcode(Constants.NetErrorCode.UPLOAD_FAILED);
                DbUtil.INSTANCE.saveTsDbInfo(tsUploadInfo.getTsDbInfo());
                msg.obj = tsUploadInfo;

                handler.sendMessage(msg);
                break;
            }

          }
        });
    // Runs after the request is issued; the stored cancelable is what cancelUpload and MSG_ERROR
    // use to stop it.
    tsUploadInfo.getTsDbInfo().setStatus(UPLOAD_STATUS_UPLOADING);
    tsUploadInfo.setCancelable(cancelable);
  }

  /**
   * Sends the playlist path and base name, the preview image path, vid and uid; on success, the
   * response body is parsed into UploadInfo.
   */
  void uploadComplete(String id, String previewImagePath, final TsUploadInfo tsUploadInfo) {
    String pathParts[] = tsUploadInfo.getTsDbInfo().getM3u8filename().split("/");
    String filename = pathParts[pathParts.length - 1];
    HttpRequestModel requestModel = UrlUtil
        .getUploadChatVideoCompleteRequest(tsUploadInfo.getTsDbInfo().getM3u8filename(),
            previewImagePath, tsUploadInfo.getTsDbInfo().getVid(), filename, id);
    Callback.Cancelable cancelable = HttpUtil.INSTANCE.sendUploadTsRequest(requestModel,
        new VolleyListener() {
          @Override
          public void onSuccess(HttpRequestModel model, String result) {
            Message msg = handler.obtainMessage(MSG_SCUCCESS);
            UploadInfo uploadInfo = UploadInfo.fromJson(result);
            tsUploadInfo.setUploadInfo(uploadInfo);
            tsUploadInfo.getTsDbInfo().setStatus(UPLOAD_STATUS_SUCCESS);
            DbUtil.INSTANCE.saveTsDbInfo(tsUploadInfo.getTsDbInfo());
            msg.obj = uploadInfo;
            handler.sendMessage(msg);
          }

          @Override
          public void onError(HttpRequestModel model, int errorcode, VolleyError volleyError) {
            // The error message is parsed as UploadInfo when possible; if parsing fails it stays
            // null, and onError receives null.
            UploadInfo uploadInfo = null;
            try {
              uploadInfo = UploadInfo.fromJson(volleyError.getMessage());
            } catch (Exception e) {
            }
            Message msg = handler.obtainMessage(MSG_ERROR);
            tsUploadInfo.getTsDbInfo().setStatus(UPLOAD_STATUS_FAIL);
            // Unlike segment failures, this keeps the server's own error code.
            tsUploadInfo.getTsDbInfo().setErrorcode(errorcode);
            tsUploadInfo.setUploadInfo(uploadInfo);
            DbUtil.INSTANCE.saveTsDbInfo(tsUploadInfo.getTsDbInfo());
            msg.obj = tsUploadInfo;
            handler.sendMessage(msg);

          }
        });
    tsUploadInfo.getTsDbInfo().setStatus(UPLOAD_STATUS_UPLOADING);
    tsUploadInfo.setCancelable(cancelable);
  }

  /**
   * Called once for each finished segment file.
   */
  @Override
  public void tsFinish(String filename) {
    prepareUploadVideo(filename);
  }

  /**
   * Called once, after the playlist and preview image are ready.
   */
  @Override
  public void m3u8Finish(String filename, String previewImagePath) {
    prepareUploadComplete(filename, previewImagePath);
  }
}
