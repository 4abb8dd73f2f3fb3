/*
 * Single-instance wrapper around OpusPlayer that toggles voice playback. Calling play with the
 * path that is already playing stops it; any other path starts playing. Each play call installs an
 * OpusPlayer listener. That listener forwards start, fail, finish and pause events, with the last
 * requested path and the player's working flag, to the current state-change listener. Setting a
 * new state-change listener first calls onRelease on the previous one.
 */
package eu.pelnemex.conversations.common.util;

import android.util.Log;

import com.valrera.speechtookit.OpusPlayer;

import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.ui.adapter.MessageAdapter;

public enum CancelableOpusPlayer {
    INSTANCE;

    private static final String TAG = "CancelableOpusPlayer";
    private OpusPlayer opusPlayer;
    /**
     * Path from the last play call; it starts empty, so a first call with a real path plays.
     */
    private String currentPath = "";
    /**
     * Default listener that only logs, giving callbacks a target before any listener is set; it
     * passes null for both holder and message.
     */
    private VoicePlayerStateChangeListener stateChangeListener = new VoicePlayerStateChangeListener(null, null) {
        @Override
        public void onStateChanged(String fileName, boolean play) {

            Log.e(TAG,fileName + " onStateChanged:"+play);
        }

        @Override
        public void onRelease() {
            Log.e(TAG," onRelease");
        }
    };

    public void setStateChangeListener(VoicePlayerStateChangeListener stateChangeListener) {
        if (this.stateChangeListener != null)
            this.stateChangeListener.onRelease();
        this.stateChangeListener = stateChangeListener;
    }

    public void play(final String filePath) {
        // Fetches the shared OpusPlayer lazily under a class lock; later calls reuse it.
        synchronized (CancelableOpusPlayer.class) {
            if (opusPlayer == null) {
                opusPlayer = OpusPlayer.getInstance();
            }
        }

        // Replaced on every call. Callbacks read currentPath and stateChangeListener when the
        // event fires, so they report whatever path and listener are current then, not the ones
        // from this call.
        opusPlayer.setOpusPlayListener(new OpusPlayer.OpusPlayListener() {
            @Override
            public void onPlayStarted() {
                stateChangeListener.onStateChanged(currentPath,opusPlayer.isWorking());
            }

            @Override
            public void onPlayFailed(String msg) {
                stateChangeListener.onStateChanged(currentPath,opusPlayer.isWorking());
            }

            @Override
            public void onPlayFinished() {
                stateChangeListener.onStateChanged(currentPath,opusPlayer.isWorking());
            }

            @Override
            public void onPlayPaused() {
                stateChangeListener.onStateChanged(currentPath,opusPlayer.isWorking());
            }

            @Override
            public void onPlayProgressUpdate(long l, long l1) {

            }

            @Override
            public void onPlayAmplitudeUpdate(int i) {

            }
        });

        // Toggle: play(a) then play(a) while working stops a, whereas play(a) then play(b) starts
        // b.
        if (filePath.equals(currentPath) && opusPlayer.isWorking()) {
                opusPlayer.stop();
        } else {
            opusPlayer.play(filePath);
        }

        // Recorded even after a stop, so the same path plays again once the player no longer
        // reports working.
        currentPath = filePath;
    }
    /**
     * Base listener carrying the view holder and message supplied at construction, alongside the
     * state and release callbacks.
     */
    public static abstract class VoicePlayerStateChangeListener {
        public MessageAdapter.ViewHolder originalHolder;
        public Message originalMessage;

        public VoicePlayerStateChangeListener(MessageAdapter.ViewHolder originalHolder, Message originalMessage) {
            this.originalHolder = originalHolder;
            this.originalMessage = originalMessage;
        }
        public abstract void onStateChanged(String fileName, boolean play);
        public abstract void onRelease();
    }

}
