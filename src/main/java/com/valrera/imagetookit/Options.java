/*
 * Holds mutable compression settings behind getters and setters. The thumbnail path defaults to
 * null and its limits to 0, so enabling writeBackThumbPic without setThumbPicPath and
 * setThumbPicMaxSize leaves a null path and 0 x 0 limits.
 */
package com.valrera.imagetookit;

/**
 * Settings for ImageProcessor. By default there is no maximum size, EXIF rotation is applied,
 * quality is 75 and no thumbnail is written.
 */
public class Options {
    private boolean autoRotate = true;
    /**
     * Passed on as the encoder quality; 75 applies until setQulity is called.
     */
    private int qulity = 75;
    /**
     * Integer.MAX_VALUE in both limits means any source size already fits.
     */
    private int maxWidth = Integer.MAX_VALUE;
    private int maxHeight = Integer.MAX_VALUE;
    private boolean writeBackThumbPic = false;
    private String thumbPicPath;
    private int thumbPicMaxWidth;
    private int thumbPicMaxHeight;
    private boolean allCompressedIntoJpg = false;

    public boolean isAutoRotate() {
        return autoRotate;
    }

    public int getQulity() {
        return qulity;
    }

    public void setQulity(int qulity) {
        this.qulity = qulity;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public boolean isWriteBackThumbPic() {
        return writeBackThumbPic;
    }

    public void setWriteBackThumbPic(boolean writeBackThumbPic) {
        this.writeBackThumbPic = writeBackThumbPic;
    }

    public String getThumbPicPath() {
        return thumbPicPath;
    }

    public void setThumbPicPath(String thumbPicPath) {
        this.thumbPicPath = thumbPicPath;
    }

    public int getthumbPicMaxWidth() {
        return thumbPicMaxWidth;
    }

    public int getthumbPicMaxHeight() {
        return thumbPicMaxHeight;
    }

    /**
     * Width and height are set together through this one setter; there is no setter for either
     * alone.
     */
    public void setThumbPicMaxSize(int width, int height) {
        this.thumbPicMaxWidth = width;
        this.thumbPicMaxHeight = height;
    }

    public boolean isAllCompressedIntoJpg() {
        return allCompressedIntoJpg;
    }
}
