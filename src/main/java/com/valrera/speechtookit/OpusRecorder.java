/*
 * getInstance hands out one shared recorder, which records one file at a time. startRecording
 * opens the microphone and the native Opus writer on the caller's thread and throws if either
 * fails. A worker thread then reads one frame of 16-bit PCM per loop and passes it to writeFrame.
 * The volatile state tells the worker when to stop; stopRecording clears it and joins the thread,
 * which finishes the file.
 */
package com.valrera.speechtookit;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Records the microphone through AudioRecord into an Ogg Opus file, one frame at a time through
 * the opustool natives.
 */
public class OpusRecorder {
    private static final String TAG = "OpusRecorder";
    private static OpusRecorder instance;

    private final OpusTool opusTool = new OpusTool();
    private final OpusRecordOptions options = new OpusRecordOptions();
    private volatile OpusState.RecordState state = OpusState.RecordState.STATE_NONE;
    private Thread recordThread;

    private OpusRecorder() {
    }

    public static synchronized OpusRecorder getInstance() {
        if (instance == null) {
            instance = new OpusRecorder();
        }
        return instance;
    }

    public synchronized void startRecording(String filePath) throws Exception {
        // A second start while recording is ignored, and the new path is not used.
        if (state == OpusState.RecordState.STATE_STARTED) {
            return;
        }
        int rate = options.getSamplingRate();
        int channels = options.getRecordChannel() == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
        // Bytes per frame: at 16000 Hz, 20 ms and mono, 16000 * 20 / 1000 = 320 samples, times 1
        // channel times 2 bytes, is 640.
        final int frameBytes = rate * options.getFrameSize() / 1000 * channels * 2;
        // At least four frames of room, so the worker can fall briefly behind the microphone.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(rate, options.getRecordChannel(),
                AudioFormat.ENCODING_PCM_16BIT), frameBytes * 4);
        final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, rate,
                options.getRecordChannel(), AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            // Released before throwing; state stays NONE, so a later start can try again.
            audioRecord.release();
            throw new Exception("AudioRecord not initialized");
        }
        if (opusTool.startRecording(filePath, rate, channels, options.getBitrate()) != 1) {
            audioRecord.release();
            throw new Exception("Cannot create opus file " + filePath);
        }
        audioRecord.startRecording();
        // Set before the thread starts so its loop runs.
        state = OpusState.RecordState.STATE_STARTED;
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // A direct buffer, as AudioRecord.read(ByteBuffer, int) needs one.
                ByteBuffer buffer = ByteBuffer.allocateDirect(frameBytes);
                while (state == OpusState.RecordState.STATE_STARTED) {
                    buffer.clear();
                    // A length of 0 just loops again; a negative length ends the recording.
                    int len = audioRecord.read(buffer, frameBytes);
                    if (len > 0) {
                        opusTool.writeFrame(buffer, len);
                    } else if (len < 0) {
                        Log.e(TAG, "AudioRecord read error " + len);
                        // Cleared so that a later startRecording is not ignored.
                        state = OpusState.RecordState.STATE_NONE;
                        break;
                    }
                }
                audioRecord.stop();
                audioRecord.release();
                // Closes the Opus file only after the AudioRecord has been stopped and released.
                opusTool.stopRecording();
            }
        }, TAG);
        recordThread.start();
    }

    /**
     * Returns once the file is complete.
     */
    public synchronized void stopRecording() {
        if (state != OpusState.RecordState.STATE_STARTED) {
            return;
        }
        state = OpusState.RecordState.STATE_NONE;
        try {
            recordThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        recordThread = null;
    }
}
