// Stand-in for React Native's bridge (the host program): only what the modules call.
package com.facebook.react.bridge;

public interface ReadableArray {
    int size();

    int getInt(int index);

    ReadableArray getArray(int index);
}
