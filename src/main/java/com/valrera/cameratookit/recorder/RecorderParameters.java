/*
 * Holds encoder and output settings with fixed defaults: H.264 video at 30 frames per second, AAC
 * audio at 44100 Hz, and set bitrates. Only the output format and the keyframe scaling have
 * setters; every other field keeps its initial value.
 */
package com.valrera.cameratookit.recorder;

import org.bytedeco.ffmpeg.global.avcodec;

/**
 * Encoder settings for CameraRecordView. The format is an FFmpeg muxer name ("mp4", "hls").
 */
public class RecorderParameters {
    private String videoOutputFormat = "mp4";
    private int audioSamplingRate = 44100;
    private int videoFrameRate = 30;
    /**
     * Codec ids are FFmpeg AVCodecID constants from avcodec.
     */
    private int videoCodec = avcodec.AV_CODEC_ID_H264;
    private int audioCodec = avcodec.AV_CODEC_ID_AAC;
    // Negative leaves rate control to crf and the bitrates.
    private double videoQuality = -1;
    private int videoBitrate = 1000000;
    private int audioBitrate = 64000;
    /**
     * Kept as a plain string; "ultrafast" is one of the standard x264 preset names.
     */
    private String recordSpeed = "ultrafast";
    // Seconds of frames per keyframe interval (one HLS segment at least).
    private int gopSizeScaling = 2;
    /**
     * Both flags default to true and have no setter, so they stay true for every instance.
     */
    private boolean makeVideoFastStart = true;
    private boolean saveThumb = true;

    public String getVideoOutputFormat() {
        return videoOutputFormat;
    }

    public void setVideoOutputFormat(String videoOutputFormat) {
        this.videoOutputFormat = videoOutputFormat;
    }

    public int getGopSizeScaling() {
        return gopSizeScaling;
    }

    public void setGopSizeScaling(int gopSizeScaling) {
        this.gopSizeScaling = gopSizeScaling;
    }

    public int getAudioSamplingRate() {
        return audioSamplingRate;
    }

    public int getVideoFrameRate() {
        return videoFrameRate;
    }

    public int getVideoCodec() {
        return videoCodec;
    }

    public int getAudioCodec() {
        return audioCodec;
    }

    public double getVideoQuality() {
        return videoQuality;
    }

    public int getVideoBitrate() {
        return videoBitrate;
    }

    public int getAudioBitrate() {
        return audioBitrate;
    }

    public String getRecordSpeed() {
        return recordSpeed;
    }

    public boolean isMakeVideoFastStart() {
        return makeVideoFastStart;
    }

    public boolean isSaveThumb() {
        return saveThumb;
    }
}
