/*
 * Plays raw 16 kHz mono 16-bit PCM through one shared AudioTrack in stream mode. getInstance
 * creates the track on first use and starts it at once. videoPlay queues bytes that play as they
 * arrive, and releaseVideoPlay stops and frees the track.
 */
package com.lenovo.xfasrdemo.translate.utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 *
 * 实现对 PCM 音频流的播放
 */


public class VideoPlayerService {
    private static VideoPlayerService mInstance = null;

    private static AudioTrack audioTrack = null;
    /**
     * At this rate, mono with 2 bytes per sample, one second of audio is 32000 bytes passed to
     * videoPlay.
     */
    private static final int SAMPLE_RATE = 16000; // 采样率 16k
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_OUT_MONO; // 单声道
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT; // 量化位数

    private VideoPlayerService() {
        int minBufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE,
                CHANNEL_CONFIG, AUDIO_FORMAT);
        VideoPlayerService.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
                CHANNEL_CONFIG, AUDIO_FORMAT, minBufferSize, AudioTrack.MODE_STREAM);
        // Playback starts before any data is written, so audio begins as soon as the first
        // videoPlay call queues bytes.
        VideoPlayerService.audioTrack.play();
    }

    // 懒汉式单例
    public static VideoPlayerService getInstance(){
        if (mInstance == null) {
            mInstance = new VideoPlayerService();
        }
        return mInstance;
    }

    private byte[] byteArray(String filename) throws IOException {
        // Reads a whole file into memory 1 KB at a time and returns its bytes.
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(filename));
        ByteArrayOutputStream out = new ByteArrayOutputStream(1024);

        byte[] temp = new byte[1024];
        int size = 0;
        while ((size = in.read(temp)) != -1) {
            out.write(temp, 0, size);
        }
        in.close();
        return out.toByteArray();    // 返回文件内容
    }

    public void videoPlay(byte[] bytes) {
        if (audioTrack != null) {
            // In stream mode this write blocks until all bytes are queued to the track.
            audioTrack.write(bytes, 0, bytes.length);
        }
    }



    public void releaseVideoPlay() {
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
            // With the field null, later videoPlay calls are skipped by their null check.
            audioTrack = null;
        }
    }

}
