/*
 * Runs, under Robolectric, an example that gets the module through EqualizerPackage and calls each
 * of its promise-based methods in a fixed order, printing how every promise settles. Arguments is
 * statically mocked so the arrays and maps the module builds become JavaOnlyArray and JavaOnlyMap.
 * The mock closes when the try block ends, so every module call must stay inside it. The order is
 * part of the example: the getEqualizerBands call before initialize(42) runs before any effect
 * exists, later reads follow the setter they show, and release comes last.
 */
package com.privoTro.Equalizer;

import static org.mockito.Mockito.mockStatic;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Example: calls the module as an app would and prints how each promise settles. */
@RunWith(RobolectricTestRunner.class)
public class EqualizerExample {
    @Test
    public void run() {
        // React Native builds native arrays and maps on a phone; plain Java ones stand in here.
        try (MockedStatic<Arguments> arguments = mockStatic(Arguments.class)) {
            // thenAnswer runs once per call, so each array or map the module asks for is a fresh
            // object.
            arguments.when(Arguments::createArray).thenAnswer(call -> new JavaOnlyArray());
            arguments.when(Arguments::createMap).thenAnswer(call -> new JavaOnlyMap());
            // The context wraps Robolectric's Application, and element 0 is the only module the
            // package returns.
            EqualizerModule equalizer = (EqualizerModule) new EqualizerPackage()
                    .createNativeModules(new BridgeReactContext(RuntimeEnvironment.getApplication())).get(0);

            equalizer.isEqualizerSupported(promise("isEqualizerSupported"));
            equalizer.getEqualizerBands(promise("getEqualizerBands before initialize"));
            // 42 is the audio session the effects attach to; the tests show each effect is
            // constructed with priority 0 and this session.
            equalizer.initialize(42, promise("initialize(42)"));
            equalizer.setEqualizerEnabled(true, promise("setEqualizerEnabled(true)"));
            equalizer.isEqualizerEnabled(promise("isEqualizerEnabled"));
            equalizer.getEqualizerBands(promise("getEqualizerBands"));
            // Band 1 is set to 600 millibels, so the next getEqualizerBands lists 600 as band 1's
            // currentLevel.
            equalizer.setEqualizerBandLevel(1, 600, promise("setEqualizerBandLevel(1, 600)"));
            equalizer.getEqualizerBands(promise("getEqualizerBands"));
            equalizer.getEqualizerPresets(promise("getEqualizerPresets"));
            equalizer.useEqualizerPreset(2, promise("useEqualizerPreset(2)"));
            equalizer.getBassBoost(promise("getBassBoost"));
            // The tests show that a positive strength also enables the bass boost, while 0 would
            // disable it.
            equalizer.setBassBoost(800, promise("setBassBoost(800)"));
            equalizer.getBassBoost(promise("getBassBoost"));
            equalizer.getVirtualizer(promise("getVirtualizer"));
            equalizer.setVirtualizer(500, promise("setVirtualizer(500)"));
            equalizer.getVirtualizer(promise("getVirtualizer"));
            // "hall" selects PRESET_MEDIUMHALL and enables the reverb; "none" then disables it and
            // leaves that preset selected.
            equalizer.setReverb("hall", promise("setReverb(\"hall\")"));
            equalizer.setReverb("none", promise("setReverb(\"none\")"));
            equalizer.release(promise("release"));
        }
    }

    /** A promise as React Native's bridge holds it, printing how the call settles. */
    private static Promise promise(String call) {
        // Every Promise method, resolve or reject, reaches this handler, which prints the method
        // name and arguments; returning null suits Promise, whose methods all return void.
        return (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[] {Promise.class},
                (proxy, method, args) -> {
                    System.out.println(call + ": " + method.getName() + " " + Arrays.toString(args));
                    return null;
                });
    }
}
