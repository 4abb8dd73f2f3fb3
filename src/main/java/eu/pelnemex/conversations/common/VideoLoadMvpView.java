/*
 * View contract for video playback: supplies its TextureVideoView and receives resource-ready,
 * prepared, started and stopped events.
 */
package eu.pelnemex.conversations.common;

import android.media.MediaPlayer;

import com.waynell.videolist.widget.TextureVideoView;

public interface VideoLoadMvpView {
    TextureVideoView getVideoView();

    void videoResourceReady(String url);

    void videoPrepared(MediaPlayer mp);

    void videoBeginning();

    void videoStopped();
}
