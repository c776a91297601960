/*
 * Converts between JavaScript number arrays and Java byte arrays for the React Native bridge.
 */
package com.mobile.util;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableNativeArray;

public class NativeUtils {
    public static byte[] toByteArray(ReadableArray arr) {
        byte[] ret = new byte[arr.size()];

        for(int i=0;i<arr.size();i++) {
            // The cast keeps only the low 8 bits: 255 becomes -1 and 256 becomes 0.
            ret[i] = (byte)arr.getInt(i);
        }

        return ret;
    }

    public static WritableNativeArray toReadableArray(byte[] arr) {
        WritableNativeArray out = new WritableNativeArray();

        for(int i=0;i<arr.length;i++) {
            // Masking maps signed bytes back to 0 to 255, so -1 is sent as 255.
            out.pushInt(arr[i] & 0xFF);
        }

        return out;
    }
}
