/*
 * Loads the native library once, when the class is first initialised, and routes key generation,
 * shared-secret derivation, encryption, decryption, signature verification, hashing and readable
 * formatting to native methods. The only Java logic builds an integrity hash over a command's
 * parts.
 */
package com.evteto.security;

import java.util.Arrays;

public class ECDHContext {

    // Native implementation of the crypto operations below
    static {
        System.loadLibrary("evteto_mbedtls_android");
    }

    public ECDHContext() {

    }

    /**
     * Joins the arrays in argument order: copyOf sizes the result and fills it with first, and
     * each later array is copied after the previous one, e.g. {1,2} and {3} give {1,2,3}.
     */
    private static byte[] concatAll(byte[] first, byte[]... rest) {
        int totalLength = first.length;
        for (byte[] array : rest) {
            totalLength += array.length;
        }
        byte[] result = Arrays.copyOf(first, totalLength);
        int offset = first.length;
        for (byte[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }

    // Returns the command parts with a hash over all of them appended as the last element
    public byte[][] addHashToCommand(byte[][] input) {
        byte[][] result=new byte[input.length+1][];
        // Only the part references are copied, so the returned array shares its part arrays with
        // input.
        System.arraycopy(input,0,result,0,input.length);
        // The empty first array lets all parts join in order; part boundaries are lost, so parts
        // {1,2},{3} and {1},{2,3} hash the same bytes.
        byte[] bytes = concatAll(new byte[0],input);
        byte[] hash = hash(bytes);
        result[input.length]=hash;
        return result;
    }

    public native byte[] generatePublicKey();

    public native byte[] generateSharedSecret(byte[] otherPublic);

    public native byte[] encrypt(byte[] plainText);

    public native byte[] decrypt(byte[] cryptedText);

    public native boolean verifySignature(byte[] otherPublic, byte[] signature, byte[] hash);

    private native byte[] hash(byte[] input);

    public static native String toReadable(byte[] input);
}
