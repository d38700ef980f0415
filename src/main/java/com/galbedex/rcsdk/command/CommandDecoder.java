/*
 * Splits an incoming byte stream into frames and passes every other byte through unchanged. A
 * frame is the 15 bytes of HEADER, one function byte, one length byte, that many data bytes and
 * one trailing byte. feed steps each byte through the ParseState machine, collecting frame bytes
 * in buffer and non-frame bytes in a per-call array. Each finished frame goes to
 * DecodeCallback.onPacket at once, and the call's leftover bytes go to onRawData when it returns.
 * Because the parse position lives in fields, one decoder must be fed a single stream in order.
 */
package com.galbedex.rcsdk.command;

import android.util.Log;

public class CommandDecoder {
    public static final String TAG = "RCCmdDecoder2";
    /**
     * Matched strictly in order, one byte per state: IDLE tests index 0 and GOT_HEADER_n tests
     * index n, so reaching GOT_FUN means all 15 bytes matched in sequence.
     */
    public final byte[] HEADER = {(byte) 0x66, 0x65, 0x6e, 0x67, 0x79, 0x69, 0x6e, 0x67, 0x64, 0x69, 0x61, 0x6e, 0x7a, 0x69, 0x3a};
    /**
     * state, bufferIndex, dataLen and dataIndex are fields and survive between feed calls, so a
     * frame may arrive split over several calls.
     */
    public ParseState state = ParseState.RCCMD_PARSE_STATE_IDLE;
    /**
     * Count of data bytes read so far in the current frame; reset to 0 whenever a length byte is
     * read.
     */
    private int dataIndex = 0;
    /**
     * Unsigned value of the frame's length byte, so always 0 to 255.
     */
    private int dataLen = 0;
    /**
     * Next write position in buffer and number of frame bytes held there; it is 0 whenever state
     * is IDLE, since both paths back to IDLE reset it.
     */
    private int bufferIndex = 0;
    /**
     * Holds the frame being built, from its first header byte on. The largest frame is 15 + 1 + 1
     * + 255 + 1 = 273 bytes, so 1024 always suffices. onPacket receives this very array, which the
     * next frame overwrites, so a listener keeping the bytes must copy them.
     */
    public final byte[] buffer = new byte[1024];

    /**
     * When null, parsing still advances and both callbacks are simply skipped.
     */
    public DecodeCallback listener = null;

    /**
     * Handles one chunk of any size, and a frame may begin in one call and end in a later one.
     * When a listener is set, each call ends with exactly one onRawData call, even for an empty
     * array, possibly with length 0.
     */
    public void feed(byte[] data) {
        // Each input byte ends up either here or in buffer, and a broken header hands back the
        // bytes buffer kept from earlier calls too.
        byte[] bytes = new byte[data.length + bufferIndex];
        // Number of valid entries in bytes; only that prefix is handed to onRawData, and the rest
        // of the array stays unused.
        int byteIndex = 0;
        for (byte b : data) {

            switch (state) {
                case RCCMD_PARSE_STATE_IDLE:
                    // A byte other than the first header byte is plain data and goes straight to
                    // the raw output; a match starts a frame in buffer.
                    if ( (b )== HEADER[0]) {
                        buffer[bufferIndex++] = b;
                        state = ParseState.RCCMD_PARSE_STATE_GOT_HEADER_1;
                    }else {
                        bytes[byteIndex++] = b;
                    }
                    break;
                case RCCMD_PARSE_STATE_GOT_HEADER_1:
                    if ( (b )== HEADER[1]) {
                        buffer[bufferIndex++] = b;
                        state = ParseState.RCCMD_PARSE_STATE_GOT_HEADER_2;
                    } else {
                        // On a break in the header, everything matched so far is released as raw
                        // data in arrival order, followed by the byte that broke the match, and
                        // matching restarts with the following byte.
                        System.arraycopy(buffer, 0, bytes, byteIndex, bufferIndex);
                        byteIndex+=bufferIndex;
                        bytes[byteIndex++] = b;
                        bufferIndex = 0;
                        state = ParseState.RCCMD_PARSE_STATE_IDLE;
                    }
                    break;
                case RCCMD_PARSE_STATE_GOT_HEADER_2:
                    if ( (b )== HEADER[2]) {
                        buffer[bufferIndex++] = b;
                        state = ParseState.RCCMD_PARSE_STATE_GOT_HEADER_3;
                    } else {
                        System.arraycopy(buffer, 0, bytes, byteIndex, bufferIndex);
                        byteIndex+=bufferIndex;
                        bytes[byteIndex++] = b;
                        // Reports the state where the match broke, the offending byte as a signed
                        // number and the whole chunk decoded as text with the platform default
                        // charset.
                        Log.e(TAG,"打断："+state);
                        Log.e(TAG,"打断："+b+","+new String(data));
                        bufferIndex = 0;
                        state = ParseState.RCCMD_PARSE_STATE_IDLE;
                    }
                    break;
                case RCCMD_PARSE_STATE_GOT_HEADER_3:
                    if ( (b )== HEADER[3]) {
                        buffer[bufferIndex++] = b;
                        state = ParseState.RCCMD_PARSE_STATE_GOT_HEADER_4;
                    } else {
                        // Worked case: header bytes 0 to 2 came in the previous call, and the
                        // first byte of this call differs from HEADER[3]. The three buffered bytes
                        // and the new byte then fill bytes[0..3], which is why bytes was sized
                        // data.length + bufferIndex.
                        System.arraycopy(buffer, 0, bytes, byteIndex, bufferIndex);
                        byteIndex+=bufferIndex;
                        bytes[byteIndex++] = b;
                        Log.e(TAG,"打断："+state);
                        Log.e(TAG,"打断："+b+","+new String(data));
                        bufferIndex = 0;
                        state = ParseState.RCCMD_PARSE_STATE_IDLE;
                    }
                    break;
                case RCCMD_PARSE_STATE_GOT_HEADER_4:
                    if ( (b )== HEADER[4]) {
                        buffer[bufferIndex++] = b;
                        state = ParseState.RCCMD_PARSE_STATE_GOT_HEADER_5;
                    } else {
                        System.arraycopy(buffer, 0, bytes, byteIndex, bufferIndex);
                        byteIndex+=bufferIndex;
                        bytes[byteIndex++] = b;
                        Log.e(TAG,"打断："+state);
                        Log.e(TAG,"打断："+b+","+new String(data));
                        bufferIndex = 0;
                        state = ParseState.RCCMD_PARSE_STATE_IDLE;
                    }
                    break;
                case RCCMD_PARSE_STATE_GOT_HEADER_5:
                    if ( (b )== HEADER[5]) {
                        buffer[bufferIndex++] = b;
                        state = ParseState.RCCMD_PARSE_STATE_GOT_HEADER_6;
                    } else {
                        System.arraycopy(buffer, 0, bytes, byteIndex, bufferIndex);
                        byteIndex+=bufferIndex;
                        bytes[byteIndex++] = b;
                        Log.e(TAG,"打断："+state);
                        Log.e(TAG,"打断："+b+","+new String(data));
                        bufferIndex = 0;
                        state = ParseState.RCCMD_PARSE_STATE_IDLE;
                    }
                    break;
                case RCCMD_PARSE_STATE_GOT_HEADER_6:
                    if ( (b )== HEADER[6]) {
                        buffer[bufferIndex++] = b;
                        state = ParseState.RCCMD_PARSE_STATE_GOT_HEADER_7;
                    } else {
                        System.arraycopy(buffer, 0, bytes, byteIndex, bufferIndex);
                        byteIndex+=bufferIndex;
                        bytes[byteIndex++] = b;
                        Log.e(TAG,"打断："+state);
                        Log.e(TAG,"打断："+b+","+new String(data));
                        bufferIndex = 0;
                        state = ParseState.RCCMD_PARSE_STATE_IDLE;
                    }
                    break;
                case RCCMD_PARSE_STATE_GOT_HEADER_7:
                    if ( (b )== HEADER[7]) {
                        buffer[bufferIndex++] = b;
                        state = ParseState.RCCMD_PARSE_STATE_GOT_HEADER_8;
                    } else {
                        System.arraycopy(buffer, 0, bytes, byteIndex, bufferIndex);
                        byteIndex+=bufferIndex;
                        bytes[byteIndex++] = b;
                        Log.e(TAG,"打断："+state);
                        Log.e(TAG,"打断："+b+","+new String(data));
                        bufferIndex = 0;
                        state = ParseState.RCCMD_PARSE_STATE_IDLE;
                    }
                    break;
                case RCCMD_PARSE_STATE_GOT_HEADER_8:
                    if ( (b )== HEADER[8]) {
                        buffer[bufferIndex++] = b;
                        state = ParseState.RCCMD_PARSE_STATE_GOT_HEADER_9;
                    } else {
                        System.arraycopy(buffer, 0, bytes, byteIndex, bufferIndex);
                        byteIndex+=bufferIndex;
                        bytes[byteIndex++] = b;
                        Log.e(TAG,"打断："+state);
                        Log.e(TAG,"打断："+b+","+new String(data));
                        bufferIndex = 0;
                        state = ParseState.RCCMD_PARSE_STATE_IDLE;
                    }
                    break;
                case RCCMD_PARSE_STATE_GOT_HEADER_9:
                    if ( (b )== HEADER[9]) {
                        buffer[bufferIndex++] = b;
                        state = ParseState.RCCMD_PARSE_STATE_GOT_HEADER_10;
                    } else {
                        System.arraycopy(buffer, 0, bytes, byteIndex, bufferIndex);
                        byteIndex+=bufferIndex;
                        bytes[byteIndex++] = b;
                        Log.e(TAG,"打断："+state);
                        Log.e(TAG,"打断："+b+","+new String(data));
                        bufferIndex = 0;
                        state = ParseState.RCCMD_PARSE_STATE_IDLE;
                    }
                    break;
                case RCCMD_PARSE_STATE_GOT_HEADER_10:
                    if ( (b )== HEADER[10]) {
                        buffer[bufferIndex++] = b;
                        state = ParseState.RCCMD_PARSE_STATE_GOT_HEADER_11;
                    } else {
                        System.arraycopy(buffer, 0, bytes, byteIndex, bufferIndex);
                        byteIndex+=bufferIndex;
                        bytes[byteIndex++] = b;
                        Log.e(TAG,"打断："+state);
                        Log.e(TAG,"打断："+b+","+new String(data));
                        bufferIndex = 0;
                        state = ParseState.RCCMD_PARSE_STATE_IDLE;
                    }
                    break;
                case RCCMD_PARSE_STATE_GOT_HEADER_11:
                    if ( (b )== HEADER[11]) {
                        buffer[bufferIndex++] = b;
                        state = ParseState.RCCMD_PARSE_STATE_GOT_HEADER_12;
                    } else {
                        System.arraycopy(buffer, 0, bytes, byteIndex, bufferIndex);
                        byteIndex+=bufferIndex;
                        bytes[byteIndex++] = b;
                        Log.e(TAG,"打断："+state);
                        Log.e(TAG,"打断："+b+","+new String(data));
                        bufferIndex = 0;
                        state = ParseState.RCCMD_PARSE_STATE_IDLE;
                    }
                    break;
                case RCCMD_PARSE_STATE_GOT_HEADER_12:
                    if ( (b )== HEADER[12]) {
                        buffer[bufferIndex++] = b;
                        state = ParseState.RCCMD_PARSE_STATE_GOT_HEADER_13;
                    } else {
                        System.arraycopy(buffer, 0, bytes, byteIndex, bufferIndex);
                        byteIndex+=bufferIndex;
                        bytes[byteIndex++] = b;
                        Log.e(TAG,"打断："+state);
                        Log.e(TAG,"打断："+b+","+new String(data));
                        bufferIndex = 0;
                        state = ParseState.RCCMD_PARSE_STATE_IDLE;
                    }
                    break;
                case RCCMD_PARSE_STATE_GOT_HEADER_13:
                    if ( (b )== HEADER[13]) {
                        buffer[bufferIndex++] = b;
                        state = ParseState.RCCMD_PARSE_STATE_GOT_HEADER_14;
                    } else {
                        System.arraycopy(buffer, 0, bytes, byteIndex, bufferIndex);
                        byteIndex+=bufferIndex;
                        bytes[byteIndex++] = b;
                        Log.e(TAG,"打断："+state);
                        Log.e(TAG,"打断："+b+","+new String(data));
                        bufferIndex = 0;
                        state = ParseState.RCCMD_PARSE_STATE_IDLE;
                    }
                    break;
                case RCCMD_PARSE_STATE_GOT_HEADER_14:
                    if ( (b )== HEADER[14]) {
                        buffer[bufferIndex++] = b;
                        state = ParseState.RCCMD_PARSE_STATE_GOT_FUN;
                    } else {
                        System.arraycopy(buffer, 0, bytes, byteIndex, bufferIndex);
                        byteIndex+=bufferIndex;
                        bytes[byteIndex++] = b;
                        Log.e(TAG,"打断："+state);
                        Log.e(TAG,"打断："+b+","+new String(data));
                        bufferIndex = 0;
                        state = ParseState.RCCMD_PARSE_STATE_IDLE;
                    }
                    break;
                // Any value is accepted as the function byte; it is only stored at buffer[15].
                case RCCMD_PARSE_STATE_GOT_FUN:
                    buffer[bufferIndex++] = b;
                    state = ParseState.RCCMD_PARSE_STATE_GOT_LEN;
                    break;
                case RCCMD_PARSE_STATE_GOT_LEN:
                    buffer[bufferIndex++] = b;
                    // Masking makes the length unsigned, so a byte of 0xFF (-1 as a Java byte)
                    // means 255 data bytes rather than a negative count.
                    dataLen = (b & 0xFF);

                    // A zero length skips GOT_DATA, giving 17 frame bytes before the trailing
                    // byte.
                    if (dataLen > 0) {
                        state = ParseState.RCCMD_PARSE_STATE_GOT_DATA;
                    } else {
                        state = ParseState.RCCMD_PARSE_STATE_GOT_SUM;
                    }
                    dataIndex = 0;
                    break;
                case RCCMD_PARSE_STATE_GOT_DATA:
                    buffer[bufferIndex++] = b;

                    // Pre-increment compares the count after this byte: with dataLen 3, the third
                    // data byte makes dataIndex 3 and moves on to the trailing byte.
                    if ((++dataIndex) == dataLen) {
                        state = ParseState.RCCMD_PARSE_STATE_GOT_SUM;
                    }
                    break;
                // The trailing byte ends the frame whatever its value. With dataLen 3, buffer
                // holds 20 frame bytes at indexes 0 to 19, onPacket gets length 20, and the
                // trailing byte lies just past them at buffer[20].
                case RCCMD_PARSE_STATE_GOT_SUM:
                    // 校验字节写入缓冲区，但回调的长度不含该字节
                    buffer[bufferIndex] = b;

                    // onPacket runs inside the loop, so every frame in a chunk is reported before
                    // that chunk's single onRawData call, even if raw bytes came first.
                    if (listener!=null) {
                        listener.onPacket(buffer, bufferIndex);
                    }
                    // Resetting here readies buffer for the next header; from now on its contents
                    // get overwritten.
                    bufferIndex = 0;
                    state = ParseState.RCCMD_PARSE_STATE_IDLE;

                    break;
            }
        }
        // Raw bytes from before, between and after frames are joined into one run: a chunk of byte
        // x, a full frame and byte y yields onRawData with the 2 bytes x, y. Header bytes still
        // pending at the end stay in buffer and are not included.
        if (listener!=null) {
            listener.onRawData(bytes,byteIndex);
        }
    }

    public DecodeCallback getListener() {
        return listener;
    }

    /**
     * Can be swapped between feed calls; the partial frame already collected is kept and reported
     * to the new listener.
     */
    public void setListener(DecodeCallback listener) {
        this.listener = listener;
    }

    /**
     * Both methods get an array and a count, and only the first length entries belong to the call;
     * onPacket's array is the decoder's own buffer.
     */
    public interface DecodeCallback {
        void onRawData(byte[] data, int length);

        void onPacket(byte[] data, int length);
    }

    /**
     * In each state the value names the byte expected next: IDLE through GOT_HEADER_14 cover
     * header indexes 0 to 14, then the function byte, length byte, data bytes and trailing byte.
     */
    public enum ParseState {
        RCCMD_PARSE_STATE_IDLE,
        RCCMD_PARSE_STATE_GOT_HEADER_1,
        RCCMD_PARSE_STATE_GOT_HEADER_2,
        RCCMD_PARSE_STATE_GOT_HEADER_3,
        RCCMD_PARSE_STATE_GOT_HEADER_4,
        RCCMD_PARSE_STATE_GOT_HEADER_5,
        RCCMD_PARSE_STATE_GOT_HEADER_6,
        RCCMD_PARSE_STATE_GOT_HEADER_7,
        RCCMD_PARSE_STATE_GOT_HEADER_8,
        RCCMD_PARSE_STATE_GOT_HEADER_9,
        RCCMD_PARSE_STATE_GOT_HEADER_10,
        RCCMD_PARSE_STATE_GOT_HEADER_11,
        RCCMD_PARSE_STATE_GOT_HEADER_12,
        RCCMD_PARSE_STATE_GOT_HEADER_13,
        RCCMD_PARSE_STATE_GOT_HEADER_14,
        RCCMD_PARSE_STATE_GOT_FUN,
        RCCMD_PARSE_STATE_GOT_LEN,
        RCCMD_PARSE_STATE_GOT_DATA,
        RCCMD_PARSE_STATE_GOT_SUM
    }
}
