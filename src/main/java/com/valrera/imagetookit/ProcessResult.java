package com.valrera.imagetookit;

/**
 * Outcome of a compression: ret is negative on failure and 1 on success; sizes of the picture and
 * its thumbnail, and the lengths of their files.
 */
public class ProcessResult {
    public int ret;
    public int width;
    public int height;
    public int thumbWidth;
    public int thumbHeight;
    public long destPicLength;
    public long thumbPicLength;
}
