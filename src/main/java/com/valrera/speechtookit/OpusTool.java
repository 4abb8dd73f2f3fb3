/*
 * Java binding to the native opustool library for Opus encoding, decoding, recording, playback and
 * file reading. The static block loads the library when the class initializes. A load failure is
 * only logged, so later native calls then throw UnsatisfiedLinkError. readOpusFile, seekOpusFile
 * and closeOpusFile take no handle, so they act on the file last opened by openOpusFile.
 */
package com.valrera.speechtookit;

import android.util.Log;

import java.nio.ByteBuffer;

public class OpusTool {

	private static final String TAG = OpusTool.class.getName();

	static {
		try {
			Log.d(TAG, "loaded library ");
			System.loadLibrary("opustool");
		} catch (UnsatisfiedLinkError ule) {
			Log.e(TAG, "Could not load library ");
		}
	}

	public OpusTool() {
	}

	public native int encode(String sourcePath, String outPath,
			String optionsString);

	public native int decode(String sourcePath, String targetPath,
			String optionsString);

	public native String nativeGetVersion();

	public native int startRecording(String filePath, int sampleRate,
			int channels, final int bitrate);

	public native void stopRecording();

	public native int play(String filePath);

	public native void stopPlaying();

	public native int writeFrame(ByteBuffer data, int len);

	public native long getPcmOffset();

	public native int openOpusFile(String path);

	public native int isOpusFile(String path);

	public native void closeOpusFile();

	public native int seekOpusFile(float position);

	public native void readOpusFile(ByteBuffer buffer, int capacity);

	public native int getFinished();

	public native int getChannelCount();

	public native int getSize();

	public native long getTotalPcmDuration();

	public long getCurrentPosition() {
		// Integer division truncates to whole units: an offset of 96000 gives 2.
		return getPcmOffset() / 48000;
	}

	public long getTotalDuration() {
		// Truncates the same way, so 143999 gives 2.
		return getTotalPcmDuration() / 48000;
	}

}
