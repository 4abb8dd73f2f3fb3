/*
 * Produces preview images for video files. One method runs on an AsyncTask and reports a derived
 * ".jpg" path through VideoPreviewListener on the main thread. The other synchronously grabs a
 * frame with MediaMetadataRetriever.
 */
package eu.pelnemex.conversations.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import com.valrera.cameratookit.utils.FileUtil;

import java.io.File;

public class VideoUtil {

    public interface VideoPreviewListener {
        void getPreviewPath(String previewPath);

        void onError();
    }

    public static void getPreviewImageFromVideo(Context context, File videoFile, VideoPreviewListener previewListener) {
        // In these cases the method returns without calling either listener method.
        if (previewListener == null || videoFile == null || !videoFile.exists()) {
            return;
        }

        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                // Derives the preview path from the video's absolute path via the camera toolkit's
                // FileUtil and appends ".jpg".
                return FileUtil.generateVideoTempPath(videoFile.getAbsolutePath()) + ".jpg";

            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                if (o != null) {
                    previewListener.getPreviewPath((String) o);
                } else {
                    previewListener.onError();
                }
            }
        }.execute();


    }

    /**
     * Returns a frame chosen by MediaMetadataRetriever. It returns null for a null file, an
     * unreadable source or any other exception.
     */
    public static Bitmap getPreviewImageFromVideo(File videoFile) {
        Bitmap bitmap = null;
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(videoFile.getAbsolutePath());

            bitmap = retriever.getFrameAtTime();
        } catch (Exception e) {

        }

        return bitmap;
    }
}
