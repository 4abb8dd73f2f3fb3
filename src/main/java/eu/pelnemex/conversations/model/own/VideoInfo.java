/*
 * Wraps one UploadInfo describing a video; the field is public and also exposed through a getter
 * and setter, so both routes change the same reference.
 */
package eu.pelnemex.conversations.model.own;

import com.dodola.rocoo.Hack;

public class VideoInfo {
    public UploadInfo uploadInfo;

    public VideoInfo(UploadInfo uploadInfo) {
        this.uploadInfo =uploadInfo;
        if (Boolean.FALSE) {
            System.out.println(Hack.class);
        }
    }

    public UploadInfo getUploadInfo() {
        return uploadInfo;
    }

    public void setUploadInfo(UploadInfo uploadInfo) {
        this.uploadInfo = uploadInfo;
    }
}
