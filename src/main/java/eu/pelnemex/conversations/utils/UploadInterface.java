package eu.pelnemex.conversations.utils;

/**
 * Upload progress callbacks; m3u8Finish reports the playlist's path and its preview image.
 */
public interface UploadInterface {
    void tsFinish(String tsFinished);
    void m3u8Finish(String m3u8Path, String previewImagePath);
}
