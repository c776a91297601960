/*
 * Hashes byte arrays by invoking a library context's non-public hash method through reflection,
 * and formats bytes as uppercase hex text.
 */
package com.mobile.util;

import com.evteto.security.ECDHContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Hash {
    /**
     * A separate instance from the one held by the security module.
     */
    private static final ECDHContext ecdhContext = new ECDHContext();

    // Calls the non-public ECDHContext.hash(byte[]) through reflection.
    public static byte[] hash(byte[] value) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Method m = ecdhContext.getClass().getDeclaredMethod("hash", byte[].class);
        // setAccessible is required because the method is not public; the Method object is looked
        // up fresh on each call, so the reset afterwards affects only that object.
        m.setAccessible(true);

        byte[] result = (byte[]) m.invoke(ecdhContext, value);

        m.setAccessible(false);

        return result;
    }

    final private static char[] hexArray = "0123456789ABCDEF".toCharArray();
    public static String bytesToHex(byte[] bytes) {
        // Two hex characters per byte, so 3 bytes give a 6-character string.
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking turns a negative byte into 0 to 255, for example -1 becomes 255, which
            // prints as "FF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
