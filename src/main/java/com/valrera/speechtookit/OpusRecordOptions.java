/*
 * Mutable recording settings for Opus encoding, each starting from a default: 16000 Hz mono input,
 * ecodeBit 2, bitrate 10000, VBR mode, frameSize 20, expectLoss 0, and amplitude updates on every
 * 200. Every setter stores its argument unchecked, so callers must supply values the consumer of
 * these options accepts.
 */
package com.valrera.speechtookit;

import android.media.AudioFormat;

import com.valrera.speechtookit.GlobalConstants.BitrateEncodeMode;

public class OpusRecordOptions {

	private int samplingRate = 16000;
	/**
	 * Holds an AudioFormat channel-mask constant, not a channel count.
	 */
	private int recordChannel = AudioFormat.CHANNEL_IN_MONO;
	private int ecodeBit = 2;
	private int bitrate = 10 * 1000;
	/**
	 * VBR CVBR HARD_CBR
	 */
	private BitrateEncodeMode bitRateEncodeMode = BitrateEncodeMode.VBR;
	private int frameSize = 20;
	private int expectLoss = 0;

	/**
	 * 振幅更新的时间周期
	 */
	private int amplitudeUpdatePeriod = 200;

	/**
	 * 是否更新振幅
	 */
	
	private boolean amplitudeUpdate = true;
	

	public int getAmplitudeUpdatePeriod() {
		return amplitudeUpdatePeriod;
	}

	public void setAmplitudeUpdatePeriod(int amplitudeUpdatePeriod) {
		this.amplitudeUpdatePeriod = amplitudeUpdatePeriod;
	}

	public boolean isAmplitudeUpdate() {
		return amplitudeUpdate;
	}

	public void setAmplitudeUpdate(boolean amplitudeUpdate) {
		this.amplitudeUpdate = amplitudeUpdate;
	}

	public int getSamplingRate() {
		return samplingRate;
	}

	public int getRecordChannel() {
		return recordChannel;
	}

	public int getEcodeBit() {
		return ecodeBit;
	}

	public int getBitrate() {
		return bitrate;
	}

	public BitrateEncodeMode getBitRateEncodeMode() {
		return bitRateEncodeMode;
	}

	public int getFrameSize() {
		return frameSize;
	}

	public int getExpectLoss() {
		return expectLoss;
	}

	public void setSamplingRate(int samplingRate) {
		this.samplingRate = samplingRate;
	}

	/**
	 * Expects an AudioFormat CHANNEL_IN_* mask; a plain count such as 1 is stored unchanged.
	 */
	public void setRecordChannel(int recordChannel) {
		this.recordChannel = recordChannel;
	}

	public void setEcodeBit(int ecodeBit) {
		this.ecodeBit = ecodeBit;
	}

	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}

	/**
	 * Null is accepted and stored; the VBR default is then lost.
	 */
	public void setBitRateEncodeMode(BitrateEncodeMode bitRateEncodeMode) {
		this.bitRateEncodeMode = bitRateEncodeMode;
	}

	public void setFrameSize(int frameSize) {
		this.frameSize = frameSize;
	}

	public void setExpectLoss(int expectLoss) {
		this.expectLoss = expectLoss;
	}

}
