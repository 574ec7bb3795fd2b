/*
 * Parses a fixed JSON string once, when the single static instance is built at class load, and
 * answers typed lookups against it. When parsing fails, the field stays null and each lookup gives
 * the caller's default, or false for the key test. c() returns that one instance.
 */
package io.invertase.firebase.common;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class j {
    private JSONObject a = null;
    private static j b = new j();
    private j(){
        try {
            this.a = new JSONObject(this.b());
        }catch(JSONException e) {
            ;
        }
    }

    public int a(String key, int defaultValue) {
        if (this.a ==null)
            return defaultValue;
        // optInt returns defaultValue when the key is absent or its value cannot be read as a
        // number.
        return this.a.optInt(key,defaultValue);
    }
    public WritableMap a() {
        WritableMap writableMap = Arguments.createMap();

        JSONArray names = this.a.names ();

        for(int i=0; i<names.length(); i++) {
            try {
                String key = names.getString(i);
                m.a(key, this.a.get(key), writableMap);
            } catch (JSONException e) {
                ;
            }
        }
        return writableMap;
    }

    public boolean a(String key) {
        if (this.a ==null)
            return false;
        return this.a.has(key);
    }
    public boolean a(String key, boolean defaultValue) {
        if (this.a ==null)
            return defaultValue;
        return this.a.optBoolean(key, defaultValue);
    }

    public String b() {
        // The constructor parses this text, so it decides every value the getters can see.
        return "{\"crashlytics_debug_enabled\":true}";
    }

    public static j c() {
        return b;
    }
}
