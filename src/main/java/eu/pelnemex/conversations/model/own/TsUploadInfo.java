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
     * are written to the record.
     */
    public void setUploadInfo(UploadInfo uploadInfo) {
        this.uploadInfo = uploadInfo;
        if (null != uploadInfo) {
            getTsDbInfo().setTsfilename(uploadInfo.getCaptureUrlName());
            getTsDbInfo().setTsfilename(uploadInfo.getCaptureUrlPath());
            getTsDbInfo().setDownloadid(uploadInfo.getId());
            getTsDbInfo().setVideoType(uploadInfo.getType());
        }
    }

    /**
     * When no upload info was set, it is built once from the stored record and then cached.
     */
    public UploadInfo getUploadInfo() {
        if (null == uploadInfo) {
            uploadInfo = new UploadInfo(getTsDbInfo().getDownloadid(), getTsDbInfo().getTsfilename(), getTsDbInfo().getTsfilename(),getTsDbInfo().getVideoType());
        }
        return uploadInfo;
    }
}
