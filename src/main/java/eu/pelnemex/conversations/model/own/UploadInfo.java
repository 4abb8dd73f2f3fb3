/*
 * Describes one uploaded video: its server id, the path and name of its preview capture, an
 * optional Base64 thumbnail and a type string. It travels as JSON through Gson, and the id and
 * capture fields derive its download and preview addresses.
 */
package eu.pelnemex.conversations.model.own;

import com.dodola.rocoo.Hack;
import com.google.gson.Gson;

import eu.pelnemex.conversations.common.util.UrlUtil;

public class UploadInfo {
    private String id;
    private String captureUrlPath;
    private String captureUrlName;
    /**
     * Gson uses the field name as the JSON key, so the thumbnail appears as Base64thumbnail in
     * toString output and must be spelled that way in parsed input.
     */
    private String Base64thumbnail;
    private String type;

    public String getCaptureUrlPath() {
        return captureUrlPath;
    }

    public void setCaptureUrlPath(String captureUrlPath) {
        this.captureUrlPath = captureUrlPath;
    }

    public String getCaptureUrlName() {
        return captureUrlName;
    }

    public void setCaptureUrlName(String captureUrlName) {
        this.captureUrlName = captureUrlName;
    }

    public UploadInfo(String id, String captureUrlPath, String captureUrlName, String type){
        this.id = id;
        this.captureUrlPath = captureUrlPath;
        this.captureUrlName = captureUrlName;
        this.type = type;
        if (Boolean.FALSE) {
            System.out.println(Hack.class);
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public static UploadInfo fromJson(String json){
        return new Gson().fromJson(json, UploadInfo.class);
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    /**
     * The host part comes from UrlUtil.host, with "/download/" appended.
     */
    private String getDownloadAddress(){
        return UrlUtil.host("https://downloads.example") + "/download/";
    }

    /**
     * Id "v1" gives the download address followed by "v1"; a null id appends "null".
     */
    public String getVideoUrl(){
        return getDownloadAddress() + id;
    }

    /**
     * Path "a/b" and name "c.jpg" give "a/b/c.jpg"; TsUploadInfo splits this back into path and
     * name at the last slash.
     */
    public String getPreviewUrl(){
        return captureUrlPath+"/"+captureUrlName;
    }

    public String getBase64thumbnail() {
        return Base64thumbnail;
    }

    public void setBase64thumbnail(String base64thumbnail) {
        Base64thumbnail = base64thumbnail;
    }

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
