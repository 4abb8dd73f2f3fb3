/*
 * Records microphone audio to an AMR-NB file through one MediaRecorder held in a static field, so
 * every instance shares it. start(path) configures and starts it. pause() and the no-argument
 * start() suspend and resume it. stop() releases it and clears the field, so the next start(path)
 * builds a new recorder. The isRecording and isPaused flags decide which of these calls take
 * effect.
 */
package com.valrera.speechtookit;

import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.IOException;

public class AndroidSpeechManager {
	private static MediaRecorder mRecorder = null;
	private double mEMA = 0.0;
	private static final double EMA_FILTER = 0.6;
	private boolean isRecording = false;
	private boolean isPaused = false;

	public boolean isRecording() {
		return isRecording;
	}

	//outAMRPath : absolute file path,example : /mnt/sdcard/tmp.amr
	public void start(String outAMRPath) {
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Log.e("valrera", "external card mounted!");
			return;
		}
		Log.e("valrera", outAMRPath);
		if (mRecorder == null) {
			mRecorder = new MediaRecorder();
		}
		// A reused recorder must be returned to its initial state before it is configured again.
		mRecorder.reset();
		isPaused = false;
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mRecorder.setOutputFile(outAMRPath);
		try {
			mRecorder.prepare();
			mRecorder.start();
			// Restarts smoothing so a previous session's level does not leak into
			// getAmplitudeEMA().
			mEMA = 0.0;
			isRecording = true;
		} catch (IOException e) {
			Log.e("valrera","start failed:"+e.getMessage());
		}catch(Exception e){
			Log.e("valrera", "failed:"+e.getMessage());
		}
	}
	
	/**
	 * Resumes a recording that pause() paused.
	 */
	public void start() {
		if (mRecorder != null&&isPaused) {
			mRecorder.resume();
			isPaused = false;
			isRecording = true;
		}
	}

	public void stop() {
		if (mRecorder != null&&(isRecording||isPaused)) {
			mRecorder.stop();
			isRecording = false;
			isPaused = false;
			mRecorder.release();
			mRecorder = null;
		}
	}

	/**
	 * MediaRecorder pauses from API 24 on; before that the recording is stopped and released, as
	 * it cannot be resumed.
	 */
	public void pause() {
		if (mRecorder != null&&isRecording) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				stop();
				return;
			}
			mRecorder.pause();
			isRecording = false;
			isPaused = true;
		}
	}

	public double getAmplitude() {
		// Scales the peak since the last call, so a peak of 5400 gives 2.0. Without a recorder it
		// gives 0.
		return (mRecorder != null) ? (mRecorder.getMaxAmplitude() / 2700.0) : 0;
	}

	public double getAmplitudeEMA() {
		double amp = getAmplitude();
		// Weights the new reading by 0.6: from 0, two readings of 1.0 give 0.6 then 0.84.
		mEMA = EMA_FILTER * amp + (1.0 - EMA_FILTER) * mEMA;
		return mEMA;
	}


}
