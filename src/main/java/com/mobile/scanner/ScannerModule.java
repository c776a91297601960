/*
 * Exposes Bluetooth LE scanning to JavaScript. startScan filters advertisements by one service
 * UUID and runs a low-latency scan, and each single result is pushed to JS as an
 * "evtetoScanResult" event carrying the device address, name and RSSI. Scan failures are emitted
 * as "evtetoScanError" with the error code. The latest scan's callback is kept in a field so
 * stopScan can hand the same object back to the scanner, and events go out through a static
 * context set by the constructor.
 */
package com.mobile.scanner;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;
import android.support.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

public class ScannerModule extends ReactContextBaseJavaModule {
    public static final String REACT_CLASS = "ScannerService";
    /**
     * Replaced on every startScan call; stopScan can only stop the scan registered with the
     * instance held here.
     */
    public ScanCallback _currentCallback = null;



    /**
     * Static, so the context from the most recently constructed module is the one every callback
     * emits through.
     */
    private static ReactApplicationContext reactContext;

    public ScannerModule(ReactApplicationContext reactContext){
        super(reactContext);
        ScannerModule.reactContext = reactContext;
    }

    @ReactMethod
    public void startScan(@Nullable String serviceUuid) {

        List<ScanFilter> filters = new ArrayList<ScanFilter>();
        // UUID.fromString needs the 8-4-4-4-12 hex form and throws IllegalArgumentException on
        // anything else, before any scan starts.
        ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(UUID.fromString(serviceUuid))).build();
        filters.add(scanFilter);


        // Low-latency mode scans most often and drains the battery fastest, which suits short
        // foreground scans.
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

        BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        this._currentCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);

                BluetoothDevice device = result.getDevice();
                int rssi = result.getRssi();

                WritableMap map = Arguments.createMap();
                // The "id" key carries the device's Bluetooth hardware address, which is what JS
                // can use to tell devices apart.
                map.putString(Metadata.ID, device.getAddress());
                map.putString("localName", device.getName());
                // RSSI is a signal strength in dBm, usually negative, for example -60.
                map.putInt(Metadata.RSSI, rssi);

                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("evtetoScanResult", map);
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                // Batched results are not forwarded to JS; only onScanResult emits events.
                super.onBatchScanResults(results);
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);

                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("evtetoScanError", errorCode);
            }
        };

        scanner.startScan(filters, settings, this._currentCallback);
    }

    @ReactMethod
    public void stopScan() {
        BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        // Calling stopScan before any startScan does nothing.
        if (this._currentCallback != null) {
            scanner.stopScan(this._currentCallback);
        }
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    /**
     * Key names shared by the event map built in onScanResult.
     */
    private interface Metadata {
        String ID = "id";
        String NAME = "name";
        String RSSI = "rssi";
    }
}
