/*
 * Prints what j's lookups return for a key its settings hold and for a missing key, then puts the
 * a() map into a g_2 event and prints that event's two parts.
 */
package io.invertase.firebase.common;

import com.facebook.react.bridge.WritableMap;

import org.junit.Test;

/**
 * Does a caller's part: reads the bridge's settings through j and sends them on as a g_2 event.
 */
public class FirebaseBridgeExample {
    @Test
    public void run() {
        j config = j.c();
        System.out.println("crashlytics_debug_enabled as boolean (default false): "
                + config.a("crashlytics_debug_enabled", false));
        // FirebaseBridgeTest expects this to print the default 0, because the key holds a boolean.
        System.out.println("crashlytics_debug_enabled as int (default 0): "
                + config.a("crashlytics_debug_enabled", 0));
        // A key that is not held prints the given default, 42.
        System.out.println("missing_key as int (default 42): " + config.a("missing_key", 42));
        System.out.println("has crashlytics_debug_enabled: " + config.a("crashlytics_debug_enabled"));
        System.out.println("has missing_key: " + config.a("missing_key"));

        // FirebaseBridgeTest expects this map to equal the whole settings JSON.
        WritableMap all = config.a();
        System.out.println("all: " + all);
        g_2 event = new g_2("firebase_settings", all);
        System.out.println("event " + event.b() + ": " + event.a());
    }
}
