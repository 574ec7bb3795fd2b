/*
 * Only declares the two getters; implementations supply name and map.
 */
package e.a.a.b;

import com.facebook.react.bridge.WritableMap;

/**
 * An event for JavaScript: a() is its payload, b() its name.
 */
public interface b_2 {
    WritableMap a();

    String b();
}
