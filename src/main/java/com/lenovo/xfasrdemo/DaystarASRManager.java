/*
 * A process-wide singleton that maps stopASR and resetASR onto the shared BaseAudioRecorder,
 * fetched again on each call with the context it was first given.
 */
package com.lenovo.xfasrdemo;

import android.content.Context;

import com.lenovo.xfasrdemo.translate.BaseAudioRecorder;

/**
 * Pauses and restarts speech recognition, which runs as long as the microphone records.
 */
public class DaystarASRManager {
    private static DaystarASRManager mInstance;
    private final Context mContext;

    private DaystarASRManager(Context context) {
        this.mContext = context;
    }

    /**
     * Later calls return the first instance and ignore the context they pass.
     */
    public static synchronized DaystarASRManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DaystarASRManager(context);
        }
        return mInstance;
    }

    public void stopASR() {
        BaseAudioRecorder.getInstance(mContext).stopRecording();
    }

    public void resetASR() {
        BaseAudioRecorder.getInstance(mContext).startRecord();
    }
}
