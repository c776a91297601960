/*
 * Exposes elliptic-curve key exchange, signature checks, command encryption and hashing to
 * JavaScript as a React Native module named "EvtetoSecurity". Each bridge method turns JS number
 * arrays into byte arrays with NativeUtils and hands them to one static ECDHContext or to Hash. It
 * then resolves its promise with the result. Because the context is static, any state it holds is
 * shared by every module instance and call.
 */
package com.mobile.ulockmesecurity;

import android.support.annotation.Nullable;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.mobile.util.Hash;
import com.mobile.util.NativeUtils;
import com.evteto.security.ECDHContext;

import java.lang.reflect.InvocationTargetException;

public class EvtetoSecurityModule extends ReactContextBaseJavaModule {

    public static final String REACT_CLASS = "EvtetoSecurity";
    /**
     * One context for the whole process, so whatever one method leaves in it is seen by later
     * calls.
     */
    private static final ECDHContext ecdhContext = new ECDHContext();
    /**
     * Set by the constructor and null until a module is created; emitDeviceEvent depends on it.
     */
    private static ReactApplicationContext reactContext = null;

    public EvtetoSecurityModule(ReactApplicationContext reactContext) {
        super(reactContext);

        EvtetoSecurityModule.reactContext = reactContext;
    }

    @ReactMethod
    public void generatePublicKey(final Promise promise) {
        byte[] publicKey = ecdhContext.generatePublicKey();

        promise.resolve(NativeUtils.toReadableArray(publicKey));
    }

    @ReactMethod
    public void verifySignature(ReadableArray messageArray, ReadableArray signatureArray, ReadableArray publicKeyArray, final Promise promise) {
        // JS passes message, signature, key, but the context takes key, signature, message, so
        // keep this mapping when either side changes.
        boolean result = ecdhContext.verifySignature(NativeUtils.toByteArray(publicKeyArray), NativeUtils.toByteArray(signatureArray), NativeUtils.toByteArray(messageArray));

        promise.resolve(result);
    }

    @ReactMethod
    public void computeSharedSecret(ReadableArray publicKeyArray, final Promise promise) {
        byte[] sharedSecret = ecdhContext.generateSharedSecret(NativeUtils.toByteArray(publicKeyArray));

        promise.resolve(NativeUtils.toReadableArray(sharedSecret));
    }

    @ReactMethod
    public void encodeCommand(ReadableArray commandArray, final Promise promise) {
        // One byte array per inner JS array; for [[1,2],[3]] this gives two parts, {1,2} and {3}.
        byte[][] commandParts = new byte[commandArray.size()][];

        for (int i = 0; i < commandArray.size(); i++) {
            commandParts[i] = NativeUtils.toByteArray(commandArray.getArray(i));
        }

        // The parts the context returns replace the input, so the loop below encrypts what it
        // returns rather than the original parts.
        commandParts = ecdhContext.addHashToCommand(commandParts);

        WritableNativeArray out = new WritableNativeArray();

        for (int i = 0; i < commandParts.length; i++) {
            // Each part is encrypted on its own and pushed in order, so JS gets one encrypted
            // array per part.
            commandParts[i] = ecdhContext.encrypt(commandParts[i]);
            out.pushArray(NativeUtils.toReadableArray(commandParts[i]));
        }

        promise.resolve(out);
    }

    @ReactMethod
    public void decodeResponse(ReadableArray commandArray, final Promise promise) {
        // Takes one flat array, unlike the list of parts that encodeCommand takes.
        byte[] result = ecdhContext.decrypt(NativeUtils.toByteArray(commandArray));

        promise.resolve(NativeUtils.toReadableArray(result));
    }

    @ReactMethod
    public void toReadableHash(ReadableArray argArray, final Promise promise) {
        // Resolves with whatever toReadable returns, without turning it back into a JS array.
        promise.resolve(ECDHContext.toReadable(NativeUtils.toByteArray(argArray)));
    }

    @ReactMethod
    public void sha256(ReadableArray argArray, final Promise promise) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        ecdhContext.getClass().getDeclaredMethod("hash", byte[].class);

        // The digest comes from the static Hash helper.
        byte[] result = Hash.hash(NativeUtils.toByteArray(argArray));

        promise.resolve(NativeUtils.toReadableArray(result));
    }


    @Override
    public String getName() {
        // Name JavaScript uses to find this module.
        return REACT_CLASS;
    }


    /**
     * Needs a module to have been constructed first so that reactContext is set.
     */
    private static void emitDeviceEvent(String eventName, @Nullable WritableMap eventData) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, eventData);
    }
}
