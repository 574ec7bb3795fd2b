/*
 * Registers the sound player as a React Native package, so the host gets its one native module
 * from here.
 */
package net.velritor.mediaplayer;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * The package the React Native host loads: it creates the one RNSoundPlayer module.
 */
public class RNSoundPlayerPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new RNSoundPlayer is built on each call and bound to the context passed in; the
        // returned list cannot be changed.
        return Collections.<NativeModule>singletonList(new RNSoundPlayer(reactContext));
    }
}
