/*
 * Checks j against its settings JSON, which holds only crashlytics_debug_enabled set to true, and
 * checks m's conversion of each JSON type into a WritableMap.
 */
package io.invertase.firebase.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class FirebaseBridgeTest {
    @Test
    public void jAnswersFromItsJsonOrWithTheDefault() {
        j config = j.c();
        // The test requires repeated c() calls to give one shared object.
        assertSame(config, j.c());
        assertTrue(config.a("crashlytics_debug_enabled", false));
        assertTrue(config.a("crashlytics_debug_enabled"));
        // For a missing key the test expects the caller's default back: true here, 7 on the next
        // line.
        assertTrue(config.a("missing", true));
        assertEquals(7, config.a("missing", 7));
        // The one-argument lookup is expected to answer false for a missing key.
        assertFalse(config.a("missing"));
        // A boolean is no int, so the int lookup gives its default.
        assertEquals(7, config.a("crashlytics_debug_enabled", 7));
    }

    @Test
    public void jGivesAllItsJsonAsAMap() {
        // Equality with a one-entry map shows that the JSON holds this key and nothing else.
        assertEquals(Collections.singletonMap("crashlytics_debug_enabled", true), j.c().a());
    }

    @Test
    public void mPutsEachValueUnderItsJsonType() throws JSONException {
        JSONObject json = new JSONObject("{\"on\":false,\"count\":2,\"ratio\":1.5,\"name\":\"x\",\"none\":null}");
        WritableMap map = Arguments.createMap();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // For the null entry, json.get returns JSONObject.NULL, which m turns into putNull.
            m.a(key, json.get(key), map);
        }

        Map<String, Object> expected = new HashMap<>();
        expected.put("on", false);
        // The JSON integer 2 is expected back as the double 2.0.
        expected.put("count", 2.0);
        expected.put("ratio", 1.5);
        expected.put("name", "x");
        // HashMap allows a null value, so the expected map has a none entry whose value is null.
        expected.put("none", null);
        assertEquals(expected, map);
    }
}
