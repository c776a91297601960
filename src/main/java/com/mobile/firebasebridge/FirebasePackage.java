/*
 * Registers the Firebase bridge with React Native: each createNativeModules call builds one new
 * FirebaseModule bound to the given context, and the package contributes no view managers.
 */
package com.mobile.firebasebridge;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

public class FirebasePackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A singleton list is immutable, so the host cannot add to or remove from it.
        return Collections.<NativeModule>singletonList(new FirebaseModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
