/*
 * Checks that ScannerModule reports only devices advertising the requested service, passes scan
 * failures on as an event, and refuses a malformed UUID. Each test starts a scan through the
 * module, then idles the main looper before reading context.events, the ordered list of emitted
 * events. radio is Robolectric's shadow of the default adapter's scanner. It is used to inject a
 * failure through the callback the module registered and to check that stopScan leaves no active
 * scan.
 */
package com.mobile.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.mobile.Lock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ScannerModuleTest {
    private static final String SERVICE = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    private final ShadowBluetoothLeScanner radio = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    private final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    private final ScannerModule module = (ScannerModule) new ScannerPackage().createNativeModules(context).get(0);

    @Test
    public void scanReportsOnlyTheServiceUntilStopped() {
        Lock.advertise("C0:FF:EE:00:00:01", "Lock", SERVICE);
        // A second device with a random service UUID must not produce an event.
        Lock.advertise("C0:FF:EE:00:00:02", "Speaker", UUID.randomUUID().toString());
        module.startScan(SERVICE);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, context.events.size());
        assertEquals("evtetoScanResult", context.events.get(0).getKey());
        // The map's fields come from advertise: the address, the name set on the shadow device and
        // its RSSI of -60.
        assertEquals(Map.of("id", "C0:FF:EE:00:00:01", "localName", "Lock", "rssi", -60), context.events.get(0).getValue());

        module.stopScan();
        assertTrue(radio.getActiveScans().isEmpty());
    }

    @Test
    public void scanFailureEmitsItsCode() {
        module.startScan(SERVICE);
        // Takes the callback the module registered and fails it with code 2, which must reach the
        // event unchanged as its payload.
        radio.getScanCallbacks().iterator().next().onScanFailed(2);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, context.events.size());
        assertEquals("evtetoScanError", context.events.get(0).getKey());
        assertEquals(2, context.events.get(0).getValue());
    }

    @Test
    public void malformedUuidThrowsBeforeAnyScan() {
        // UUID.fromString rejects the string, so the call throws before any scan is registered.
        assertThrows(IllegalArgumentException.class, () -> module.startScan("not-a-uuid"));
        // stopScan without a running scan must not throw, and no scan may be left active.
        module.stopScan();
        assertTrue(radio.getActiveScans().isEmpty());
    }
}
