package com.valrera.imagetookit;

/**
 * Size of a JPEG, filled by NativeHelper.tjGetImageInfo.
 */
public class ImageInfo {
    public int width;
    public int height;
}
