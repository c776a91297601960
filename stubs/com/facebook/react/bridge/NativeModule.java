// Stand-in for React Native's bridge (the host program): only what the modules call.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
