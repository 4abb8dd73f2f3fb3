/*
 * Pairs a stored download record with the xUtils Cancelable handle of its request, so one object
 * carries both the record and the means to cancel. Both fields start null and are set
 * independently through setters.
 */
package eu.pelnemex.conversations.model.own;

import com.dodola.rocoo.Hack;

import eu.pelnemex.conversations.model.db.TsDownloadDbInfo;

import org.xutils.common.Callback;

public class TsDownloadInfo {
    private TsDownloadDbInfo tsDownloadDbInfo;
    private Callback.Cancelable cancelable;

    public TsDownloadInfo() {
        if (Boolean.FALSE) {
            System.out.println(Hack.class);
        }
    }

    public TsDownloadDbInfo getTsDownloadDbInfo() {
        return tsDownloadDbInfo;
    }

    public void setTsDownloadDbInfo(TsDownloadDbInfo tsDownloadDbInfo) {
        this.tsDownloadDbInfo = tsDownloadDbInfo;
    }

    public Callback.Cancelable getCancelable() {
        return cancelable;
    }

    public void setCancelable(Callback.Cancelable cancelable) {
        this.cancelable = cancelable;
    }
}
