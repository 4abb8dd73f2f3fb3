/*
 * Maps one row of the tsDbInfo table through xUtils annotations: a video id, a download id, a
 * segment index, segment and playlist file names, an integer status and error code, and a video
 * type. Rows also act as SortIndex items. The sort key is the segment index as text, while the raw
 * key is always null and the time always 0, so only the index can order them.
 */
package eu.pelnemex.conversations.model.db;

import com.dodola.rocoo.Hack;

import eu.pelnemex.conversations.ui.friends.SortIndex;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "tsDbInfo")
public class TsDbInfo implements SortIndex {
    /**
     * The database assigns this key on insert; the class offers no getter or setter for it.
     */
    @Column(name = "id", isId = true, autoGen = true)
    private int id;

    @Column(name = "vid")
    private String vid;

    @Column(name = "downloadid")
    private String downloadid;// download id

    @Column(name = "tsindex")
    private int tsindex;// ts index

    @Column(name = "tsfilename")
    private String tsfilename;

    @Column(name = "m3u8filename")
    private String m3u8filename;

    @Column(name = "status")
    private int status;

    @Column(name = "errorcode")
    private int errorcode;

    @Column(name = "video_type")
	private String video_type;

    /**
     * Boolean.FALSE unboxes to false, so the body never runs; it only keeps a reference to Hack in
     * this constructor.
     */
    public TsDbInfo() {
        if (Boolean.FALSE) {
            System.out.println(Hack.class);
        }
    }

    /**
     * Sets only the video id and the segment file name; index, status and error code stay 0 and
     * the other strings stay null.
     */
    public TsDbInfo(String vid, String filename) {
        this.vid = vid;
        this.tsfilename = filename;
    }

    public String getVid() {
        return vid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public String getTsfilename() {
        return tsfilename;
    }

    public void setTsfilename(String tsfilename) {
        this.tsfilename = tsfilename;
    }

    public String getM3u8filename() {
        return m3u8filename;
    }

    public void setM3u8filename(String m3u8filename) {
        this.m3u8filename = m3u8filename;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getErrorcode() {
        return errorcode;
    }

    public void setErrorcode(int errorcode) {
        this.errorcode = errorcode;
    }

    public int getTsindex() {
        return tsindex;
    }

    public void setTsindex(int tsindex) {
        this.tsindex = tsindex;
    }

    public String getDownloadid() {
        return downloadid;
    }

    public void setDownloadid(String downloadid) {
        this.downloadid = downloadid;
    }


    /**
     * Index 7 gives "7"; if keys are compared as text, "10" sorts before "9".
     */
    @Override
    public String getSortKey() {
        return tsindex+"";
    }

    @Override
    public String getRawKey() {
        return null;
    }

    @Override
    public long getTime() {
        return 0;
    }

	public String getVideoType() {
		return video_type;
	}

	public void setVideoType(String video_type) {
		this.video_type = video_type;
	}
}
