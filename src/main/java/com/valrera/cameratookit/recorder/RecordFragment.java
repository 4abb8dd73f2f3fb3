package com.valrera.cameratookit.recorder;

/**
 * One continuous stretch of a recording, as wall-clock milliseconds.
 */
public class RecordFragment {
    private long startTimestamp;
    private long endTimestamp;

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public void setEndTimestamp(long endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    /**
     * Milliseconds from start to end; meaningful once the end is set.
     */
    public long getDuration() {
        return endTimestamp - startTimestamp;
    }
}
