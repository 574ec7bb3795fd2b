/*
 * Stand-in for the React Native bridge, the host that loads this module; the host cannot run here.
 */
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
