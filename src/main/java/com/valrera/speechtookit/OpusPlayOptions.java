/*
 * Playback settings that turn amplitude updates on or off and set their period, with defaults of
 * on and 200.
 */
package com.valrera.speechtookit;

public class OpusPlayOptions {
	/**
	 * 是否更新振幅
	 */
	private boolean amplitudeUpdate = true;
	/**
	 * 振幅更新的时间周期
	 */
	private int amplitudeUpdatePeriod = 200;
	public boolean isAmplitudeUpdate() {
		return amplitudeUpdate;
	}
	public void setAmplitudeUpdate(boolean amplitudeUpdate) {
		this.amplitudeUpdate = amplitudeUpdate;
	}
	public int getAmplitudeUpdatePeriod() {
		return amplitudeUpdatePeriod;
	}
	/**
	 * No range check is made, so zero or negative values are stored as given.
	 */
	public void setAmplitudeUpdatePeriod(int amplitudeUpdatePeriod) {
		this.amplitudeUpdatePeriod = amplitudeUpdatePeriod;
	}
}
