/*
 * getInstance hands out one shared player, which plays one file at a time. play stops any current
 * playback and opens the file on the calling thread. A worker thread then pulls decoded PCM chunks
 * into a direct buffer, writes them to an AudioTrack and posts progress and amplitude to the
 * listener. The volatile state is the only signal between caller and worker: stop clears it and
 * joins the thread, and the worker clears it again after closing the file.
 */
package com.valrera.speechtookit;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;

/**
 * Plays an Ogg Opus file through AudioTrack, reading PCM through the opustool natives (48 kHz).
 * Listener calls arrive on the main thread.
 */
public class OpusPlayer {
    private static final String TAG = "OpusPlayer";
    private static final int SAMPLE_RATE = 48000;
    private static OpusPlayer instance;

    private final OpusTool opusTool = new OpusTool();
    private final OpusPlayOptions options = new OpusPlayOptions();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Volatile so the worker loop sees the write made by stop on another thread.
     */
    private volatile OpusState.PlayState state = OpusState.PlayState.STATE_NONE;
    /**
     * Read by each posted runnable when it runs on the main thread, so a listener swapped
     * meanwhile gets the event, and a null listener skips it.
     */
    private volatile OpusPlayListener listener;
    /**
     * Only read and written inside the synchronized play and stop.
     */
    private Thread playThread;

    public interface OpusPlayListener {
        void onPlayStarted();

        void onPlayFailed(String msg);

        void onPlayFinished();

        void onPlayPaused();

        void onPlayProgressUpdate(long position, long total);

        void onPlayAmplitudeUpdate(int amplitude);
    }

    private OpusPlayer() {
    }

    public static synchronized OpusPlayer getInstance() {
        if (instance == null) {
            instance = new OpusPlayer();
        }
        return instance;
    }

    public void setOpusPlayListener(OpusPlayListener listener) {
        this.listener = listener;
    }

    public boolean isWorking() {
        return state != OpusState.PlayState.STATE_NONE;
    }

    public synchronized void play(String filePath) {
        // Joins any previous worker before the shared opusTool opens a new file.
        stop();
        // openOpusFile runs only when isOpusFile returns 1.
        if (opusTool.isOpusFile(filePath) != 1 || opusTool.openOpusFile(filePath) != 1) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onPlayFailed("not an opus file");
                }
            });
            return;
        }
        final int channels = opusTool.getChannelCount();
        // Any channel count other than 1 is played as stereo.
        final int channelConfig = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        // At least 100 ms of 16-bit PCM: 48000 / 10 = 4800 samples times channels times 2 bytes,
        // giving 9600 bytes mono or 19200 stereo.
        final int bufferSize = Math.max(AudioTrack.getMinBufferSize(SAMPLE_RATE, channelConfig,
                AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE / 10 * channels * 2);
        // Set before the thread starts so the loop condition holds on its first check.
        state = OpusState.PlayState.STATE_STARTED;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onPlayStarted();
            }
        });
        playThread = new Thread(new Runnable() {
            @Override
            public void run() {
                AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, channelConfig,
                        AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
                ByteBuffer buffer = ByteBuffer.allocateDirect(bufferSize);
                byte[] bytes = new byte[bufferSize];
                // 48 samples per millisecond times the update period in milliseconds; a 100 ms
                // period gives 4800.
                long period = SAMPLE_RATE / 1000L * options.getAmplitudeUpdatePeriod();
                // Starting at -period makes the first chunk at offset 0 or more report at once.
                long lastUpdate = -period;
                track.play();
                while (state == OpusState.PlayState.STATE_STARTED) {
                    // The chunk's byte count comes back through getSize, not as a return value.
                    opusTool.readOpusFile(buffer, bufferSize);
                    int size = opusTool.getSize();
                    if (size > 0) {
                        // Copies from position 0, where the chunk was written.
                        buffer.rewind();
                        buffer.get(bytes, 0, size);
                        track.write(bytes, 0, size);
                        long offset = opusTool.getPcmOffset();
                        if (offset - lastUpdate >= period) {
                            lastUpdate = offset;
                            progress(opusTool.getCurrentPosition(), opusTool.getTotalDuration(),
                                    options.isAmplitudeUpdate() ? amplitude(bytes, size) : -1);
                        }
                    }
                    // Also ends on a chunk with no data, so the loop cannot spin on an empty read.
                    if (opusTool.getFinished() == 1 || size <= 0) {
                        break;
                    }
                }
                // Cleanup runs whether stop or the end of the file ended the loop, and
                // onPlayFinished is posted in both cases.
                track.stop();
                track.release();
                opusTool.closeOpusFile();
                // Needed for the end-of-file case, so isWorking turns false without a call to
                // stop.
                state = OpusState.PlayState.STATE_NONE;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) listener.onPlayFinished();
                    }
                });
            }
        }, TAG);
        playThread.start();
    }

    /**
     * Returns once playback has ended.
     */
    public synchronized void stop() {
        state = OpusState.PlayState.STATE_NONE;
        if (playThread != null) {
            try {
                // Waits for track release and closeOpusFile, so the next play can reuse opusTool.
                playThread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag; playThread is still cleared after an interrupted
                // join.
                Thread.currentThread().interrupt();
            }
            playThread = null;
        }
    }

    private static int amplitude(byte[] pcm, int size) {
        int max = 0;
        // Reads little-endian 16-bit samples from all channels and skips an odd trailing byte;
        // bytes 0x00, 0x80 give -32768, and its absolute value is 32768.
        for (int i = 0; i + 1 < size; i += 2) {
            max = Math.max(max, Math.abs((short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8))));
        }
        return max;
    }

    private void progress(final long position, final long total, final int amplitude) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPlayProgressUpdate(position, total);
                    // An amplitude of -1 means amplitude updates are turned off.
                    if (amplitude >= 0) listener.onPlayAmplitudeUpdate(amplitude);
                }
            }
        });
    }
}
