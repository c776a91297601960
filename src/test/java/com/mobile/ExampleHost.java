/*
 * Drives the three native modules in the order a JavaScript caller would, against a Lock that
 * plays the device's end, and prints each settled result instead of asserting it. The print
 * promise stores each resolved value in last, so a step can pass the previous result into the next
 * call: the app's public key goes into Lock.agree, and the SHA-256 digest goes into
 * toReadableHash. The key exchange must run before encodeCommand and decodeResponse, because both
 * sides encrypt with the secret it produces. Events and the token are printed only after the main
 * looper has been idled. The run ends by calling MyFirebaseMessagingService and DisposableMap
 * directly.
 */
package com.mobile;

import static com.mobile.util.NativeUtils.toByteArray;
import static com.mobile.util.NativeUtils.toReadableArray;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableNativeArray;
import com.mobile.firebasebridge.FirebaseModule;
import com.mobile.firebasebridge.FirebasePackage;
import com.mobile.firebasebridge.MyFirebaseMessagingService;
import com.mobile.scanner.ScannerModule;
import com.mobile.scanner.ScannerPackage;
import com.mobile.ulockmesecurity.EvtetoSecurityModule;
import com.mobile.ulockmesecurity.EvtetoSecurityPackage;
import com.polidea.reactnativeble.utils.DisposableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;

import rx.subscriptions.BooleanSubscription;

/** The start: plays React Native's part, loading the packages and calling each module as JavaScript would. */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * The service UUID that the advertised device carries and that the scan is started with; both
     * must use the same string for the device to be reported.
     */
    private static final String SERVICE = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    /**
     * Latest value any print promise resolved with; a rejection leaves it unchanged, so a step
     * after a rejected call reads an older value or null.
     */
    private Object last;

    /** What JavaScript's then or catch would get: printed, and kept for the next call. */
    private Promise print(final String call) {
        return new Promise() {
            // Stores the value before printing it, so the next step can read it from last.
            public void resolve(Object value) {
                System.out.println(call + " -> " + (last = value));
            }

            public void reject(Throwable error) {
                System.out.println(call + " rejected: " + error);
            }
        };
    }

    @Test
    public void run() throws Exception {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // Each package is expected to return its module first in its list; the casts depend on
        // that position.
        EvtetoSecurityModule security = (EvtetoSecurityModule) new EvtetoSecurityPackage().createNativeModules(context).get(0);
        ScannerModule scanner = (ScannerModule) new ScannerPackage().createNativeModules(context).get(0);
        FirebaseModule firebase = (FirebaseModule) new FirebasePackage().createNativeModules(context).get(0);
        Lock lock = new Lock();

        security.generatePublicKey(print("generatePublicKey"));
        // Reads the app's key from last, so this must come directly after generatePublicKey; the
        // Lock derives its session key here, before the module computes its side.
        lock.agree(toByteArray((ReadableArray) last));
        security.computeSharedSecret(toReadableArray(lock.publicKey()), print("computeSharedSecret"));
        WritableNativeArray command = new WritableNativeArray();
        command.pushArray(toReadableArray("open".getBytes()));
        // 200 does not fit a signed byte and is stored as -56, so the command carries a byte above
        // 127.
        command.pushArray(toReadableArray(new byte[] {1, (byte) 200}));
        security.encodeCommand(command, print("encodeCommand"));
        // The Lock encrypts with its own ECDH result, so this decodes to opened only if the
        // module's shared secret matches it.
        security.decodeResponse(toReadableArray(lock.encrypt("opened".getBytes())), print("decodeResponse"));
        security.sha256(toReadableArray("abc".getBytes()), print("sha256(abc)"));
        // last now holds the digest from the sha256 call just above.
        security.toReadableHash((ReadableArray) last, print("toReadableHash"));
        // verifySignature is given the digest, while Lock.sign hashes the message itself with
        // SHA-256, so both cover the same bytes.
        ReadableArray hash = toReadableArray(MessageDigest.getInstance("SHA-256").digest("nonce".getBytes()));
        byte[] signature = lock.sign("nonce".getBytes());
        security.verifySignature(hash, toReadableArray(signature), toReadableArray(lock.publicKey()), print("verifySignature"));
        // Flipping one bit in byte 10 of the DER signature gives a signature that no longer
        // matches, to compare with the first result.
        signature[10] ^= 1;
        security.verifySignature(hash, toReadableArray(signature), toReadableArray(lock.publicKey()), print("verifySignature, a byte changed"));

        // The device is added before the scan starts, the same order the scanner tests use.
        Lock.advertise("C0:FF:EE:00:00:01", "Lock", SERVICE);
        scanner.startScan(SERVICE);
        firebase.getRegistrationToken(print("getRegistrationToken"));
        // Runs what is queued on the main looper; the events list and the token are printed only
        // after this.
        shadowOf(Looper.getMainLooper()).idle();
        scanner.stopScan();
        // The active scan count comes from Robolectric's shadow scanner and shows whether stopScan
        // unregistered the scan.
        System.out.println("events: " + context.events + ", scans active after stopScan: "
                + shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().size());

        // Robolectric builds and creates the service the way Android would before it is handed a
        // token.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("new-token");
        System.out.println("MyFirebaseMessagingService took a new token");

        DisposableMap subscriptions = new DisposableMap();
        BooleanSubscription first = new BooleanSubscription(), second = new BooleanSubscription(), third = new BooleanSubscription();
        subscriptions.replaceSubscription("scan", first);
        // Reusing the key scan should unsubscribe first, as DisposableMapTest also expects.
        subscriptions.replaceSubscription("scan", second);
        subscriptions.replaceSubscription("connection", third);
        System.out.println("replaced scan: unsubscribed first " + first.isUnsubscribed() + ", second " + second.isUnsubscribed());
        // removeSubscription reports whether the key was present, and second should be
        // unsubscribed by the removal.
        System.out.println("removeSubscription(scan) -> " + subscriptions.removeSubscription("scan") + ", second unsubscribed " + second.isUnsubscribed());
        // Empties the map, so third, stored under connection, is unsubscribed too.
        subscriptions.removeAllSubscriptions();
        System.out.println("removeAllSubscriptions: connection unsubscribed " + third.isUnsubscribed());
    }
}
