/*
 * Captures 16 kHz mono 16-bit PCM from the microphone and streams each buffer, tagged with a frame
 * status, to the shared SimultaneousTranslation instance. getInstance lazily builds one recorder,
 * whose constructor turns on Bluetooth SCO and creates the AudioRecord only when RECORD_AUDIO is
 * granted. startRecord launches a reader thread that loops while the volatile isRecording flag is
 * set. stopRecording and releaseRecord clear that flag to end the loop, and releaseRecord also
 * drops the singleton.
 */
package com.lenovo.xfasrdemo.translate;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import androidx.core.app.ActivityCompat;

public class BaseAudioRecorder {
    private static final String TAG = "AudioRecorder";
    private static final int SAMPLE_RATE = 16000; // 采样率
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO; // 单声道
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Computed once at class load and used both as the AudioRecord buffer size and as the size of
     * every read.
     */
    private static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);
    private static BaseAudioRecorder mInstance = null;
    private Context mContext;
    /**
     * Volatile so the reader thread sees the false written by stopRecording or releaseRecord on
     * another thread.
     */
    private volatile boolean isRecording = false;
    private SimultaneousTranslation simultaneousTranslation;

    private AudioRecord audioRecord;
    /**
     * Status sent with each buffer: -1 before any full read, 0 for the first full buffer, 1 for
     * later full ones, 2 after a short read.
     */
    private int audioStatus;



    public void setTranslateType(int type){
        this.simultaneousTranslation.setTranslateType(type);
    }

    public static BaseAudioRecorder getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new BaseAudioRecorder(context);
        }
        return mInstance;
    }

    private BaseAudioRecorder(Context context) {
        this.mContext = context;
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setBluetoothScoOn(true);
        audioManager.startBluetoothSco();
        // 检查权限
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Returning here leaves audioRecord and simultaneousTranslation null, so startRecord
            // only logs an error.
            return;
        }
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT, BUFFER_SIZE);

        simultaneousTranslation = SimultaneousTranslation.getInstance(mContext);
    }

    // 开始录音
    public void startRecord() {
        if (audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
            audioRecord.startRecording();
            // 开始录音线程
            isRecording = true;
            // Reset so the first full buffer of this session is tagged 0 rather than carrying the
            // last session's status.
            audioStatus = -1;
            // The thread keeps its own reference, so releaseRecord clearing the field can't break a
            // read; a released recorder returns an error code instead.
            final AudioRecord record = audioRecord;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    while (isRecording) {
                        // 读取音频数据到 buffer 数组中
                        int bytesRead = record.read(buffer, 0, BUFFER_SIZE);
                        Log.d(TAG, "Bytes read from microphone: " + bytesRead); // 添加调试信息
                        // Reads of full, full, short give 0, 1, 2; a full read after that matches
                        // neither branch, so the status stays 2 until the next startRecord.
                        if(bytesRead < BUFFER_SIZE){
                            audioStatus = 2;
                        }else {
                            if(audioStatus == -1){
                                audioStatus = 0;
                            }else if(audioStatus == 0){
                                audioStatus = 1;
                            }
                        }
                        Log.d(TAG, "audioStatus: " + audioStatus);
                        // The same array is passed every time and refilled by the next read;
                        // bytesRead may be a negative error code.
                        simultaneousTranslation.sendAudioFrameData(audioStatus,buffer,bytesRead);
                    }
                }
            }).start();
        } else {
            Log.e(TAG, "Failed to initialize AudioRecord.");
        }
    }

    // 停止录音
    public void stopRecording() {
        // The loop only notices the flag after its current blocking read returns.
        isRecording = false;
        if(audioRecord != null){
            audioRecord.stop();
        }
    }

    public void releaseRecord(){
        isRecording = false;
        if(audioRecord != null){
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
        // The next getInstance builds a fresh recorder, also one that was built without permission.
        mInstance = null;
    }
}
