// Stand-in for Firebase (Google's servers): only what the app calls.
// Issues one random token; while set offline (by a test's own call) the task fails instead.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private static boolean offline;
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public static void setOffline(boolean offline) {
        FirebaseInstanceId.offline = offline;
    }

    public Task<InstanceIdResult> getInstanceId() {
        if (offline) {
            return Tasks.forException(new IOException("offline: no instance ID service"));
        }
        return Tasks.forResult(() -> token);
    }
}
