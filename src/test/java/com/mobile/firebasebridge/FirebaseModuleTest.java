/*
 * Checks that getRegistrationToken resolves with the Firebase instance token when getInstanceId
 * succeeds, and rejects with an IOException when it fails. Both calls are made before the main
 * looper is idled, so each promise is inspected only after the work posted there has run.
 */
package com.mobile.firebasebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.google.firebase.iid.FirebaseInstanceId;
import com.mobile.Settled;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class FirebaseModuleTest {
    @Test
    public void tokenResolvesOnlineAndRejectsOffline() {
        FirebaseModule module = (FirebaseModule) new FirebasePackage()
                .createNativeModules(new ReactApplicationContext(RuntimeEnvironment.getApplication())).get(0);
        Settled online = new Settled(), offline = new Settled();
        module.getRegistrationToken(online);
        // The offline flag is static, so it is set only around the second call.
        FirebaseInstanceId.setOffline(true);
        module.getRegistrationToken(offline);
        // Cleared before idling and before the assertion below, which calls getInstanceId itself
        // and needs a result, not a failure.
        FirebaseInstanceId.setOffline(false);
        shadowOf(Looper.getMainLooper()).idle();

        // getInstance returns one shared object holding one token, so this reads the same token
        // the first call got.
        assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), online.value);
        assertNull(online.error);
        assertTrue(offline.error instanceof IOException);
        assertNull(offline.value);
    }
}
