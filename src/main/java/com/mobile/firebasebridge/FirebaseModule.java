/*
 * Exposes a React Native module that fetches the Firebase instance ID token and hands it to
 * JavaScript through a promise. The request runs as a Firebase task, and its completion listener
 * either rejects the promise with the task's exception or resolves it with the token string.
 */
package com.mobile.firebasebridge;

import android.support.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

public class FirebaseModule extends ReactContextBaseJavaModule {


    /**
     * JavaScript reaches this module under this name, which getName returns.
     */
    public static final String REACT_CLASS = "FirebaseBridge";
    private ReactApplicationContext _reactContext;

    public FirebaseModule(ReactApplicationContext context) {
        super(context);
        _reactContext = context;
    }

    @ReactMethod
    public void getRegistrationToken(final Promise cb) {
        FirebaseInstanceId.getInstance().getInstanceId()
            .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
              @Override
              public void onComplete(@NonNull Task<InstanceIdResult> task) {
                // Returning after reject ensures the promise is settled only once, and getResult
                // is never read from a failed task.
                if (!task.isSuccessful()) {
                  cb.reject(task.getException());
                  return;
                }

                // Get new Instance ID token
                String token = task.getResult().getToken();
                cb.resolve(token);

              }
            });
    }



    @Override
    public String getName() {
        return REACT_CLASS;
    }


}
