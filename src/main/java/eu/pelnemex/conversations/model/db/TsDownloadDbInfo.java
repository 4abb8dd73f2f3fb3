/*
 * Persists one file of a segmented video download through the xUtils table annotations, with a
 * getter and setter for every column except the id.
 */
package eu.pelnemex.conversations.model.db;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * One file of a TS video download (the playlist or one segment) and its status (20-28, see
 * DownloadTsUtil).
 */
@Table(name = "tsDownloadDbInfo")
public class TsDownloadDbInfo {
    /**
     * The database generates this id on insert, so a new object leaves it at 0. No accessor reads
     * or sets it.
     */
    @Column(name = "id", isId = true, autoGen = true)
    private int id;

    @Column(name = "downloadid")
    private String downloadid;

    @Column(name = "fname")
    private String fname;

    @Column(name = "duration")
    private String duration;

    /**
     * Stored as a plain int, so the database does not limit which value is saved.
     */
    @Column(name = "status")
    private int status;

    public TsDownloadDbInfo() {
    }

    public String getDownloadid() {
        return downloadid;
    }

    public void setDownloadid(String downloadid) {
        this.downloadid = downloadid;
    }

    public String getFname() {
        return fname;
    }

    public void setFname(String fname) {
        this.fname = fname;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
