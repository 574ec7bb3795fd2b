/*
 * Copies one parsed JSON value into a React Native map and turns every JSON number into a double.
 */
package io.invertase.firebase.common;

import com.facebook.react.bridge.WritableMap;

import org.json.JSONObject;

/**
 * Puts one parsed JSON value into a WritableMap under its JSON type: boolean, number, string or
 * null.
 */
public class m {
    /**
     * Any other value, such as a nested JSONObject, a JSONArray or a Java null, matches no branch
     * and leaves the map unchanged.
     */
    public static void a(String key, Object value, WritableMap map) {
        if (value instanceof Boolean) {
            map.putBoolean(key, (Boolean) value);
        } else if (value instanceof Number) {
            // Ints and longs become doubles too: a JSON 2 is stored as 2.0, as FirebaseBridgeTest
            // expects.
            map.putDouble(key, ((Number) value).doubleValue());
        } else if (value instanceof String) {
            map.putString(key, (String) value);
        } else if (value == JSONObject.NULL) {
            map.putNull(key);
        }
    }
}
