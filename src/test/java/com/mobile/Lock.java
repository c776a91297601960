/*
 * Acts as the lock's end of the protocol, so tests can check the app modules against an
 * independent implementation built on the JDK. A Lock owns one P-256 key pair from construction.
 * agree turns the app's 65-byte point into a shared secret that it keeps as the AES key, so
 * encrypt and decrypt work only after agree. Messages travel as a 16-byte IV followed by the CBC
 * ciphertext. advertise is static and uses only Robolectric's default Bluetooth adapter,
 * independent of any key.
 */
package com.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The BLE lock on the other end: advertises on Robolectric's Bluetooth, and has the JDK's crypto for
 * a P-256 key pair, ECDH, AES-256-CBC and ECDSA.
 */
public class Lock {
    private final KeyPair keyPair;
    /**
     * Null until agree runs; cipher passes it to SecretKeySpec, so encrypt and decrypt need agree
     * first. A P-256 ECDH secret is 32 bytes, which makes this an AES-256 key.
     */
    private byte[] sessionKey;

    public Lock() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        // secp256r1 is the P-256 curve; its X.509-encoded public key ends with the 65-byte
        // uncompressed point that publicKey and agree rely on.
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        keyPair = generator.generateKeyPair();
    }

    /** Puts a device on the air advertising one 128-bit service UUID (AD type 0x07, little-endian). */
    public static void advertise(String address, String name, String service) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        UUID uuid = UUID.fromString(service);
        // 18 bytes: a length byte of 17 (the type byte plus 16 UUID bytes), type 0x07, then the
        // UUID with its least significant half first. Little-endian order also reverses each long,
        // so the whole UUID appears byte-reversed.
        byte[] record = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put((byte) 17).put((byte) 7)
                .putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits()).array();
        // The result reports an RSSI of -60, which the scanner test expects to see in the event.
        shadowOf(adapter.getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(record), -60, SystemClock.elapsedRealtimeNanos()));
    }

    /** The public key as an uncompressed point (0x04, X, Y): the tail of its X.509 encoding. */
    public byte[] publicKey() {
        byte[] encoded = keyPair.getPublic().getEncoded();
        // The last 65 bytes of the encoding are 0x04 followed by the 32-byte X and the 32-byte Y.
        return Arrays.copyOfRange(encoded, encoded.length - 65, encoded.length);
    }

    /** ECDH with the app's uncompressed point; the result is also the session key. */
    public byte[] agree(byte[] appPoint) throws Exception {
        byte[] encoded = keyPair.getPublic().getEncoded();
        // Reuses this key's own X.509 header, which fits because the app key is on the same curve:
        // only the trailing point is replaced, so appPoint must hold at least 65 bytes and only
        // its first 65 are used.
        System.arraycopy(appPoint, 0, encoded, encoded.length - 65, 65);
        PublicKey appKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(encoded));
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(keyPair.getPrivate());
        agreement.doPhase(appKey, true);
        // Stored for cipher and also returned, so a test can compare it with the module's secret.
        return sessionKey = agreement.generateSecret();
    }

    public byte[] encrypt(byte[] plain) throws Exception {
        byte[] iv = new byte[16];
        // A fresh random IV on each call means the same plaintext encrypts differently each time.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = cipher(Cipher.ENCRYPT_MODE, iv);
        // Copying the IV into a longer array leaves room for the padded body after it; for opened
        // (6 bytes) getOutputSize is 16, so out is 32 bytes.
        byte[] out = Arrays.copyOf(iv, 16 + cipher.getOutputSize(plain.length));
        // Writes the ciphertext at offset 16, directly after the IV.
        cipher.doFinal(plain, 0, plain.length, out, 16);
        return out;
    }

    public byte[] decrypt(byte[] ivAndBody) throws Exception {
        // The first 16 bytes are the IV and the rest is the body, so the input needs at least 16
        // bytes.
        return cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(ivAndBody, 16)).doFinal(ivAndBody, 16, ivAndBody.length - 16);
    }

    private Cipher cipher(int mode, byte[] iv) throws Exception {
        // PKCS5 padding adds 1 to 16 bytes, so the body is a whole number of 16-byte blocks.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(sessionKey, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    /** SHA256withECDSA, DER-encoded. */
    public byte[] sign(byte[] message) throws Exception {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(keyPair.getPrivate());
        signature.update(message);
        // The DER encoding's length varies with the values of r and s.
        return signature.sign();
    }
}
