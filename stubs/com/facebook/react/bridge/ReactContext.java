/*
 * Stand-in for the React Native bridge, the host that loads this module; the host cannot run here.
 */
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.HashMap;
import java.util.Map;

/**
 * Wraps a real Android Context. The JavaScript side hands in the modules it serves with
 * setJSModule; getJSModule returns them.
 */
public class ReactContext extends ContextWrapper {
    private final Map<Class<?>, Object> jsModules = new HashMap<>();

    public ReactContext(Context base) {
        super(base);
    }

    /**
     * No host lifecycle runs here, so listeners are never called.
     */
    public void addLifecycleEventListener(LifecycleEventListener listener) {
    }

    /**
     * An interface never set gives null here, whereas React Native resolves it through its running
     * JavaScript instance.
     */
    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(jsModules.get(jsInterface));
    }

    public <T> void setJSModule(Class<T> jsInterface, T module) {
        jsModules.put(jsInterface, module);
    }
}
