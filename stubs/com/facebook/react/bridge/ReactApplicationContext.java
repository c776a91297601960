// Stand-in for React Native's bridge (the host program): only what the modules call.
// Emitted events are kept in order, as JavaScript listeners would get them, for the host to read.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReactApplicationContext extends ContextWrapper {
    public final List<Map.Entry<String, Object>> events = new ArrayList<>();
    private final RCTDeviceEventEmitter emitter = (eventName, data) -> events.add(new SimpleEntry<>(eventName, data));

    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(emitter);
    }
}
