/*
 * Plain holder pairing an image's pixel width and height with the UrlInfo that locates it; all
 * three fields are public and filled by the constructor.
 */
package eu.pelnemex.conversations.model.own;

import com.dodola.rocoo.Hack;

/**
 * 图片信息
 */
public class ImageInfo {
    public int width;
    public int height;

    public UrlInfo urlInfo;

    public ImageInfo(int width,int height,UrlInfo urlInfo ) {
        this.width = width;
        this.height = height;
        this.urlInfo = urlInfo;
        if (Boolean.FALSE) {
            System.out.println(Hack.class);
        }
    }
}
