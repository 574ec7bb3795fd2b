/*
 * Stand-in for the React Native bridge, the host that loads this module; the host cannot run here.
 */
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {
    public ReactApplicationContext(Context base) {
        super(base);
    }
}
