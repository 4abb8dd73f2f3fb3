package eu.pelnemex.conversations.utils;

/**
 * Upload progress callbacks; m3u8Finish reports both the playlist URL and its name.
 */
public interface UploadInterface {
    void tsFinish(String tsFinished);
    void m3u8Finish(String m3u8Url, String m3u8Name);
}
