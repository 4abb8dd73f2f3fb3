/*
 * Playback states include paused, while record states have only none and started.
 */
package com.valrera.speechtookit;

public class OpusState {
	public enum PlayState {
		STATE_NONE, STATE_STARTED, STATE_PAUSED
	};

	public enum RecordState {
		STATE_NONE, STATE_STARTED
	};
}
