/*
 * Stand-in for the React Native bridge, the host that loads this module; the host cannot run here.
 */
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        return new WritableMap();
    }
}
