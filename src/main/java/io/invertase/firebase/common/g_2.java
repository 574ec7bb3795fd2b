/*
 * Carries a name and a WritableMap payload, both fixed at construction; b() returns the name and
 * a() returns the payload.
 */
package io.invertase.firebase.common;

import com.facebook.react.bridge.WritableMap;

import e.a.a.b.b_2;

public class g_2 implements b_2 {
    private WritableMap b;
    private String a;


    public g_2(String name, WritableMap payload){
        this.a=name;
        this.b = payload;
    }

    @Override
    public WritableMap a() {
        return b;
    }

    @Override
    public String b() {
        return a;
    }
}
