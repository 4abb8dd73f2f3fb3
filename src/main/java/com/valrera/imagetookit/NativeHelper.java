package com.valrera.imagetookit;

/**
 * Natives of valrera-jpeg (TurboJPEG) and valrera-png (libimagequant); ImageProcessor loads both
 * libraries.
 */
public class NativeHelper {

    /** Returns a decompressor handle, or -1. */
    public static native int tjInitDecompressor();

    public static native int tjDestroy(int handle);

    /** Fills out's width and height; throws RuntimeException when the data is no JPEG. */
    public static native ImageInfo tjGetImageInfo(int handle, byte[] data, int len, ImageInfo out);

    /**
     * Decodes, rotates clockwise by rotation degrees, scales by scalingFactor (or to desiredWidth or
     * desiredHeight when the factor is not positive) and encodes at quality.
     */
    public static native byte[] tjCompressByByte(byte[] src, int len, int quality, int rotation,
            double scalingFactor, int desiredWidth, int desiredHeight);

    /**
     * Like tjCompressByByte from file to file, fitted inside maxWidth x maxHeight, with an optional
     * thumbnail fitted inside thumbMaxWidth x thumbMaxHeight. Fills and returns ret (ret.ret -1 on failure).
     */
    public static native ProcessResult tjCompressByPath(String srcPath, String destPath, int quality,
            int rotation, double scalingFactor, int desiredWidth, int desiredHeight, int maxWidth,
            int maxHeight, boolean writeThumb, String thumbPath, int thumbMaxWidth, int thumbMaxHeight,
            ProcessResult ret);

    /** Quantises a PNG to a palette; returns 1, or -1 on failure. */
    public static native int nativePngQuantFile(String srcPath, String destPath, int quality);
}
