/*
 * Probes whether the microphone can actually record. It opens a mono 16-bit AudioRecord at 44100
 * Hz, starts it, checks its recording state, then stops and releases it. Every failure ends as
 * false.
 */
package com.valrera.cameratookit.common;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class Common {
    private static final int SAMPLE_RATE = 44100;

    /**
     * Opens the microphone and starts it briefly. Returns false instead of throwing when it cannot
     * record (no permission, or held by another app).
     */
    public static boolean validateMicAvailabilityWithoutE() {
        // getMinBufferSize returns a negative error code when the device rejects these parameters,
        // so any non-positive size means no recording.
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (bufferSize <= 0) {
            return false;
        }
        AudioRecord record = null;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            // A record that failed to initialise, for example without the record permission,
            // cannot start, so it counts as unavailable.
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                return false;
            }
            record.startRecording();
            boolean recording = record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
            record.stop();
            return recording;
        } catch (Exception e) {
            return false;
        } finally {
            // Runs on every path, including the early returns inside the try, so a created record
            // is always released.
            if (record != null) {
                record.release();
            }
        }
    }
}
