/*
 * Holds a storage subfolder path and the bitrate encode modes used by OpusRecordOptions.
 */
package com.valrera.speechtookit;

public class GlobalConstants {
	public static final String STORAGE_PATH = "/speechTestSamples/Opus/";

	public static enum BitrateEncodeMode {
		VBR, CVBR, HARD_CBR
	}
}
