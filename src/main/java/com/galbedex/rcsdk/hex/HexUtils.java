/*
 * Converts bytes to and from uppercase hex text. toHexString renders bytes, or the big-endian
 * bytes of a short or int from toBytes, as space-separated pairs, and hexToBytes reads that same
 * layout back. hexDump adds an 8-bytes-per-line view with a printable-character column.
 */
package com.galbedex.rcsdk.hex;

import java.security.InvalidParameterException;

public class HexUtils {


    public static final char[] HEX_DIGITS = {'0',
            '1',
            '2',
            '3',
            '4',
            '5',
            '6',
            '7',
            '8',
            '9',
            'A',
            'B',
            'C',
            'D',
            'E',
            'F'
    };

    public static String hexDump(byte[] data) {
        return hexDump(data, 0, data.length);
    }

    public static String toHexString(byte data) {
        return toHexString(toBytes(data));
    }

    /**
     * Dumps j bytes starting at index i. Each line shows up to 8 hex pairs followed by their
     * characters; lines are separated by newlines, and the output has no trailing newline.
     */
    public static String hexDump(byte[] byteArray, int i, int j) {

        StringBuilder result = new StringBuilder();
        byte[] line = new byte[8]; // 当前行的字节，用于输出ASCII部分

        int offset = i; // 字节数组偏移量
        int length = 0; // 当前行已输出的字节数

        while (offset < i + j) {
            // 每行8个字节，行满后输出ASCII部分并换行
            if (length == 8) {
                for (int k = 0; k < 8; k++) {
                    // Only bytes 33 to 125 are shown as characters; space, 126 and every negative
                    // byte print as a dot.
                    if (line[k] > 32 && line[k] < 126) {
                        result.append(new String(line, k, 1));
                    } else {
                        result.append(".");
                    }
                }
                result.append("\n");
                length = 0;
            }
            byte byteAt = byteArray[offset];
            result.append(HEX_DIGITS[(byteAt >>> 4) & 0xf]);
            result.append(HEX_DIGITS[byteAt & 0xf]);
            result.append(" ");
            line[length] = byteAt;
            offset++;
            length++;
        }
        // 补齐右边的空格
        for (int space = 0; space < 8 - length; space++) {
            result.append("   ");
        }
        for (int k = 0; k < length; k++) {
            if (line[k] > 32 && line[k] < 126) {
                result.append(new String(line, k, 1));
            } else {
                result.append(".");
            }
        }
        return result.toString();
    }

    public static String toHexString(byte byteArray[]) {
        return toHexString(byteArray, 0, byteArray.length);
    }
    public static String toHexString(byte byteArray[], int offset ,  int length){
        if ( length <= 0 ) {
            return "";
        }
        // n bytes need n pairs and n - 1 separators, so 3n - 1 chars; the loop header advances
        // bufEnd once more after each low digit.
        char[] buf = new char[length * 3 - 1];
        int bufEnd = 0;
        for ( int i = offset ; i < offset + length ; i++, bufEnd++ ) {
            if ( i > offset ) {
                buf[bufEnd++] = ' ';
            }
            int byteAtI = byteArray[i];
            // byteAtI is sign-extended, but masking after the shift keeps only bits 4 to 7: byte
            // 0xFF becomes -1, and (-1 >>> 4) & 0xF is 15, printed F.
            buf[bufEnd++] = HEX_DIGITS[(byteAtI >>> 4) & 0xF];
            buf[bufEnd]   = HEX_DIGITS[byteAtI & 0xF];
        }
        return new String(buf);
    }

    public static String toHexString(int data) {
        return toHexString(toBytes(data));
    }

    public static String toHexString(short data) {
        return toHexString(toBytes(data));
    }


    public static byte[] toBytes(byte data) {
        return new byte[]{(byte) (data & 0xFF)};
    }

    /**
     * Most significant byte first: 0x01020304 becomes {1, 2, 3, 4}, so toHexString(int) prints 01
     * 02 03 04.
     */
    public static byte[] toBytes(int data) {
        byte[] bb = new byte[4];
        bb[3] = (byte) (data & 0xFF);
        bb[2] = (byte) ((data >> 8) & 0xFF);
        bb[1] = (byte) ((data >> 16) & 0xFF);
        bb[0] = (byte) ((data >> 24) & 0xFF);
        return bb;
    }

    public static byte[] toBytes(short data) {
        byte[] bb = new byte[2];
        bb[1] = (byte) (data & 0xFF);
        bb[0] = (byte) ((data >> 8) & 0xFF);
        return bb;
    }


    public static int hexValue(char digit) {
        if ( digit >= '0' && digit <= '9' ) {
            return digit-'0';
        }
        if ( digit >= 'A' && digit <= 'F' ) {
            return digit-'A'+10;
        }
        if ( digit >= 'a' && digit <= 'f' ) {
            return digit-'a'+10;
        }
        // Any other character aborts the whole conversion, since hexToBytes does not catch this
        // exception.
        throw new InvalidParameterException("Invalid hex char '" + digit + "'");
    }
    public static byte[] hexToBytes(String hexString) {
        int length = hexString.length();
        // Assumes the toHexString layout of pairs each followed by one separator, and the
        // separator character itself is never checked. For AB CD, length 5 gives (5 + 1) / 3 = 2
        // bytes, read from positions 0 and 3.
        byte[] ret = new byte[(length+1)/3];
        for ( int i=0; i<length; i+=3 ) {
            ret[i/3] = (byte)((hexValue(hexString.charAt(i)) << 4) | hexValue(hexString.charAt(i+1)));
        }
        return ret;
    }

}
