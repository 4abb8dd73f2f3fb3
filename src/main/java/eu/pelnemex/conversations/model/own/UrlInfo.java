/*
 * Locates a stored file by server path and name, together with the path and name of its captured
 * thumbnail, an optional original address and an inline Base64 thumbnail. It converts to and from
 * JSON with Gson, and the getters join path and name into full addresses.
 */
package eu.pelnemex.conversations.model.own;

import com.dodola.rocoo.Hack;
import com.google.gson.Gson;

public class UrlInfo{
    private String originalUrl,urlPath,urlPathCapture,urlNameCapture,urlName;
    /**
     * Public unlike the other fields, yet also reachable through accessors; Gson writes it under
     * the key Base64thumbnail.
     */
    public String Base64thumbnail;

    public UrlInfo() {
        if (Boolean.FALSE) {
            System.out.println(Hack.class);
        }
    }

    public void setOriginalUrl(String originalUrl) {
        this.originalUrl = originalUrl;
    }

    public String getUrlPath() {
        return  urlPath;
    }

    public void setUrlPath(String urlPath) {
        this.urlPath = urlPath;
    }

    public String getUrlName() {
        return urlName;
    }

    public void setUrlName(String urlName) {
        this.urlName = urlName;
    }

    public String getUrlPathCapture() {
        return urlPathCapture;
    }

    public void setUrlPathCapture(String urlPathCapture) {
        this.urlPathCapture = urlPathCapture;
    }

    public String getUrlNameCapture() {
        return urlNameCapture;
    }

    public void setUrlNameCapture(String urlNameCapture) {
        this.urlNameCapture = urlNameCapture;
    }

    public String getBase64thumbnail() {
        return Base64thumbnail;
    }

    public void setBase64thumbnail(String base64thumbnail) {
        Base64thumbnail = base64thumbnail;
    }

    public static UrlInfo fromJson(String downloadResult){
        return new Gson().fromJson(downloadResult, UrlInfo.class);
    }

    public String getOriginalUrl() {
        // A non-null, non-empty originalUrl wins; otherwise path "p" and name "n.amr" give
        // "p/n.amr".
        return (null != originalUrl && !originalUrl.equals("")) ? originalUrl : (urlPath+"/"+urlName);
    }

    /**
     * Built like the fallback original address, but from the capture path and name.
     */
    public String getThumbnailUrl() {
        return urlPathCapture+"/"+urlNameCapture;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
