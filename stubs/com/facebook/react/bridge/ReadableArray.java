/*
 * Stand-in for the React Native bridge, the host that loads this module; the host cannot run here.
 */
package com.facebook.react.bridge;

/**
 * An array of strings handed in from JavaScript.
 */
public class ReadableArray {
    /**
     * Holds strings only, unlike React Native's typed ReadableArray interface.
     */
    private final String[] values;

    public ReadableArray(String... values) {
        this.values = values;
    }

    public int size() {
        return values.length;
    }

    public String getString(int index) {
        return values[index];
    }
}
