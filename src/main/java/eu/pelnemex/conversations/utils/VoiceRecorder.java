/*
 * A process-wide voice recorder built as a one-value enum that drives OpusRecorder and tracks a
 * shared RECORD_STATE. recordVoice starts writing a new file and remembers its URI. stopRecord or
 * cancel ends the recording and hands back that URI only when one was in progress. The public
 * state field is the only guard against starting twice.
 */
package eu.pelnemex.conversations.utils;

import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.valrera.speechtookit.OpusRecorder;

import java.io.File;

public enum VoiceRecorder {
    INSTANCE;

    private static final String TAG="VoiceRecorder";

    private static final String RECORD_PREFIC="record_";
    private static final String RECORD_SUFFIX = ".amr";
    private static final String FORDER_NAME="zjrecorder";



    private OpusRecorder opusRecorder;

    public RECORD_STATE state=RECORD_STATE.IDLE;

    private Uri lastRecordUri;

    public enum RECORD_STATE{ERROR(-1),IDLE(0),RECORDING(1),SUCCEED(2)
        ;
        int value;
        private RECORD_STATE(int value){
            this.value=value;
        }
    }


    public void recordVoice(){
        // A call while RECORDING is ignored. From IDLE, ERROR or SUCCEED a new file is started,
        // and each one gets its own path, such as record_123456789.amr under zjrecorder on
        // external storage.
        if(state!=RECORD_STATE.RECORDING) {
            try {
                String fordePath = Environment.getExternalStorageDirectory() + "/" + FORDER_NAME + "/";
                String filePath = fordePath + RECORD_PREFIC + System.nanoTime() + RECORD_SUFFIX;
                File file = new File(fordePath);
                // mkdir creates only the zjrecorder level under the external storage directory.
                if(!file.exists())file.mkdir();
                opusRecorder = OpusRecorder.getInstance();
                opusRecorder.startRecording(filePath);
                Log.e(TAG, "start to record voice, path is " + filePath);
                lastRecordUri = Uri.parse("file://" + filePath);
                // State becomes RECORDING only after startRecording returns. If the start throws,
                // state is ERROR and stopRecord then returns null.
                state = RECORD_STATE.RECORDING;
            } catch (Exception e) {
                Log.e(TAG, "record error", e);
                state=RECORD_STATE.ERROR;
            }
        }

    }

    public void cancel() {
        stopRecord();
    }

    /**
     * Returns the URI of the file just recorded and moves to SUCCEED only from RECORDING. In every
     * other state it returns null and leaves the state unchanged. cancel calls this too, so the
     * file is kept and only the URI is dropped.
     */
    public Uri stopRecord(){
        switch(state){
            case IDLE:
            case ERROR:
            case SUCCEED:
                break;
            default:
                if(opusRecorder!=null){
                     opusRecorder.stopRecording();
                    state=RECORD_STATE.SUCCEED;
                    return  lastRecordUri;
                }
        }
        return  null;
    }
}
