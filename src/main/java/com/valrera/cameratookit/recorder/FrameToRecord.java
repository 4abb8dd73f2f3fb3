package com.valrera.cameratookit.recorder;

import org.bytedeco.javacv.Frame;

/**
 * A frame waiting in the record queue with its timestamp in microseconds.
 */
public class FrameToRecord {
    private long timestamp;
    private Frame frame;

    public FrameToRecord(long timestamp, Frame frame) {
        this.timestamp = timestamp;
        this.frame = frame;
    }

    public Frame getFrame() {
        return frame;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
