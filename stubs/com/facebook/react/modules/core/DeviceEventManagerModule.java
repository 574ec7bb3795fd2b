/*
 * Stand-in for the React Native bridge, the host that loads this module; the host cannot run here.
 */
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    /**
     * Delivers a device event to JavaScript.
     */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
