/*
 * Gives React Native a single native module, an EqualizerModule built on the app's context, and no
 * view managers.
 */
package com.privoTro.Equalizer;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * The package a React Native app adds to its package list; it registers EqualizerModule.
 */
public class EqualizerPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds a new module; the tests and the example take it as element 0 and cast
        // it to EqualizerModule.
        return Collections.singletonList(new EqualizerModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
