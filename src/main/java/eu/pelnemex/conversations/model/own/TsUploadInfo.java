package eu.pelnemex.conversations.model.own;

import com.dodola.rocoo.Hack;

import eu.pelnemex.conversations.model.db.TsDbInfo;

import org.xutils.common.Callback;

/**
 * Pairs a stored segment record with its cancel handle and its upload info.
 */
public class TsUploadInfo {
    private TsDbInfo tsDbInfo;

    private Callback.Cancelable cancelable;
    private UploadInfo uploadInfo = null;

    public TsUploadInfo() {
        if (Boolean.FALSE) {
            System.out.println(Hack.class);
        }
    }

    public TsDbInfo getTsDbInfo() {
        return tsDbInfo;
    }

    public void setTsDbInfo(TsDbInfo tsDbInfo) {
        this.tsDbInfo = tsDbInfo;
    }

    public Callback.Cancelable getCancelable() {
        return cancelable;
    }

    public void setCancelable(Callback.Cancelable cancelable) {
        this.cancelable = cancelable;
    }

    /**
     * tsDbInfo must be set first, since a non-null uploadInfo is copied into it. The id and type
     * are written to the record, and the preview address (capture path "/" capture name) as its
     * file name.
     */
    public void setUploadInfo(UploadInfo uploadInfo) {
        this.uploadInfo = uploadInfo;
        if (null != uploadInfo) {
            getTsDbInfo().setTsfilename(uploadInfo.getPreviewUrl());
            getTsDbInfo().setDownloadid(uploadInfo.getId());
            getTsDbInfo().setVideoType(uploadInfo.getType());
        }
    }

    /**
     * When no upload info was set, it is built once from the stored record and then cached; the
     * stored file name splits at its last "/" into capture path and capture name.
     */
    public UploadInfo getUploadInfo() {
        if (null == uploadInfo) {
            String file = getTsDbInfo().getTsfilename();
            int slash = file == null ? -1 : file.lastIndexOf('/');
            uploadInfo = new UploadInfo(getTsDbInfo().getDownloadid(), slash < 0 ? file : file.substring(0, slash), slash < 0 ? file : file.substring(slash + 1), getTsDbInfo().getVideoType());
        }
        return uploadInfo;
    }
}
