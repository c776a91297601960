/*
 * Checks EvtetoSecurityModule against Lock, which does the same key exchange, AES and ECDSA
 * independently with the JDK. The key exchange comes first, because encodeCommand and
 * decodeResponse then use the shared secret, and Lock's decrypt and encrypt use the same value
 * from agree. Each module call settles a Settled promise, and the assertions read its value back
 * through bytes.
 */
package com.mobile.ulockmesecurity;

import static com.mobile.util.NativeUtils.toByteArray;
import static com.mobile.util.NativeUtils.toReadableArray;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableNativeArray;
import com.mobile.Lock;
import com.mobile.Settled;
import com.mobile.util.Hash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class EvtetoSecurityModuleTest {
    private final EvtetoSecurityModule module = (EvtetoSecurityModule) new EvtetoSecurityPackage()
            .createNativeModules(new ReactApplicationContext(RuntimeEnvironment.getApplication())).get(0);

    /**
     * Turns a resolved bridge array back into bytes for comparison.
     */
    private static byte[] bytes(Object resolved) {
        return toByteArray((ReadableArray) resolved);
    }

    @Test
    public void keyExchangeCommandsAndResponsesCrossToTheLock() throws Exception {
        Lock lock = new Lock();
        Settled key = new Settled(), secret = new Settled(), command = new Settled(), response = new Settled();
        module.generatePublicKey(key);
        module.computeSharedSecret(toReadableArray(lock.publicKey()), secret);
        // An uncompressed P-256 point: 0x04 and two 32-byte coordinates.
        assertEquals(65, bytes(key.value).length);
        // Both sides of ECDH must reach the same secret; agree here also gives the Lock its
        // session key for the decrypts below.
        assertArrayEquals(lock.agree(bytes(key.value)), bytes(secret.value));

        WritableNativeArray parts = new WritableNativeArray();
        parts.pushArray(toReadableArray(new byte[] {1, 2}));
        parts.pushArray(toReadableArray(new byte[] {(byte) 200, 3}));
        module.encodeCommand(parts, command);
        ReadableArray sent = (ReadableArray) command.value;
        // Two parts produce three arrays: each part encrypted on its own, then an encrypted
        // SHA-256 over all parts.
        assertEquals(3, sent.size());
        assertArrayEquals(new byte[] {1, 2}, lock.decrypt(bytes(sent.getArray(0))));
        assertArrayEquals(new byte[] {(byte) 200, 3}, lock.decrypt(bytes(sent.getArray(1))));
        // The digest covers the parts joined in order: 1, 2, 200, 3.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(new byte[] {1, 2, (byte) 200, 3});
        assertArrayEquals(hash, lock.decrypt(bytes(sent.getArray(2))));

        module.decodeResponse(toReadableArray(lock.encrypt("opened".getBytes())), response);
        assertArrayEquals("opened".getBytes(), bytes(response.value));

        // 0x04 followed by zero coordinates has the right length and prefix but is not a point on
        // the curve; the call is expected to throw rather than reject.
        byte[] notAPoint = new byte[65];
        notAPoint[0] = 4;
        assertThrows(IllegalArgumentException.class, () -> module.computeSharedSecret(toReadableArray(notAPoint), secret));
        // 20 bytes cannot hold a 16-byte IV and a whole 16-byte block, so decoding is expected to
        // throw.
        assertThrows(IllegalArgumentException.class, () -> module.decodeResponse(toReadableArray(new byte[20]), response));
    }

    @Test
    public void onlyTheLocksOwnSignatureVerifies() throws Exception {
        Lock lock = new Lock();
        ReadableArray hash = toReadableArray(MessageDigest.getInstance("SHA-256").digest("nonce".getBytes()));
        byte[] signature = lock.sign("nonce".getBytes());
        Settled valid = new Settled(), changed = new Settled();
        module.verifySignature(hash, toReadableArray(signature), toReadableArray(lock.publicKey()), valid);
        // Flipping the last bit of the DER signature changes s, so verification must resolve
        // false, not reject.
        signature[signature.length - 1] ^= 1;
        module.verifySignature(hash, toReadableArray(signature), toReadableArray(lock.publicKey()), changed);
        assertEquals(true, valid.value);
        assertEquals(false, changed.value);
    }

    @Test
    public void hashesMatchTheJdk() throws Exception {
        // The expected uppercase hex digest of abc; the next assertion also checks it against the
        // JDK.
        String abc = "BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD";
        Settled digest = new Settled(), readable = new Settled();
        module.sha256(toReadableArray("abc".getBytes()), digest);
        module.toReadableHash((ReadableArray) digest.value, readable);
        assertEquals(abc, readable.value);
        assertEquals(abc, Hash.bytesToHex(MessageDigest.getInstance("SHA-256").digest("abc".getBytes())));

        // Bytes above 127 are negative in Java, so this checks that their values come through to
        // the digest unchanged.
        byte[] high = {(byte) 128, (byte) 200, (byte) 255};
        // The same Settled is reused, and this call overwrites digest.value.
        module.sha256(toReadableArray(high), digest);
        assertEquals(toReadableArray(MessageDigest.getInstance("SHA-256").digest(high)), digest.value);
    }
}
