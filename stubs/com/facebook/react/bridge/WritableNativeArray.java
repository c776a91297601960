// Stand-in for React Native's bridge (the host program): only what the modules call.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class WritableNativeArray extends ArrayList<Object> implements ReadableArray {
    public int getInt(int index) {
        return (Integer) get(index);
    }

    public ReadableArray getArray(int index) {
        return (ReadableArray) get(index);
    }

    public void pushInt(int value) {
        add(value);
    }

    public void pushArray(ReadableArray array) {
        add(array);
    }
}
