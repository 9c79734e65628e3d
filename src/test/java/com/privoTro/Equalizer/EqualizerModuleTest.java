/*
 * Tests the module under Robolectric, with expected band, range and preset values matching
 * ShadowPhoneEqualizer's defaults. Each test gets a fresh module from EqualizerPackage while
 * Arguments is statically mocked, so results arrive as JavaOnlyArray and JavaOnlyMap. tearDown
 * closes that mock because a static mock is bound to its thread, and opening another while one is
 * open fails. Calls pass through Consumer<Promise> helpers that demand exactly one resolve or one
 * reject. The module's private effect fields are read by reflection so the audio effects
 * themselves can be checked.
 */
package com.privoTro.Equalizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EqualizerModuleTest {
    private MockedStatic<Arguments> arguments;
    private List<NativeModule> modules;
    private EqualizerModule module;

    @Before
    public void setUp() {
        arguments = mockStatic(Arguments.class);
        arguments.when(Arguments::createArray).thenAnswer(call -> new JavaOnlyArray());
        arguments.when(Arguments::createMap).thenAnswer(call -> new JavaOnlyMap());
        // A new BridgeReactContext per test keeps module state from leaking between tests.
        modules = new EqualizerPackage()
                .createNativeModules(new BridgeReactContext(RuntimeEnvironment.getApplication()));
        module = (EqualizerModule) modules.get(0);
    }

    @After
    public void tearDown() {
        arguments.close();
    }

    /** Settles the call's promise and returns what it resolved with; it must settle once. */
    private static Object resolved(Consumer<Promise> call) {
        Promise promise = mock(Promise.class);
        call.accept(promise);
        ArgumentCaptor<Object> value = ArgumentCaptor.forClass(Object.class);
        // verify fails if resolve never ran or ran twice, and verifyNoMoreInteractions fails on
        // any reject, so a call that both resolves and rejects also fails.
        verify(promise).resolve(value.capture());
        verifyNoMoreInteractions(promise);
        return value.getValue();
    }

    private static void assertRejected(Consumer<Promise> call) {
        Promise promise = mock(Promise.class);
        call.accept(promise);
        // Only the error code is pinned; any message passes, but anyString does not match null, so
        // the module must send a non-null message.
        verify(promise).reject(eq("EQUALIZER_ERROR"), anyString());
        verifyNoMoreInteractions(promise);
    }

    /**
     * Reads the named private field of the module, so the names must match EqualizerModule's
     * fields; a wrong type surfaces as a ClassCastException where the caller uses the result.
     */
    @SuppressWarnings("unchecked")
    private <T extends AudioEffect> T effect(String field) throws ReflectiveOperationException {
        Field effect = EqualizerModule.class.getDeclaredField(field);
        effect.setAccessible(true);
        return (T) effect.get(module);
    }

    /**
     * Captures the four effect objects held right now, so they can still be checked after a later
     * initialize or release changes the module.
     */
    private List<AudioEffect> effects() throws ReflectiveOperationException {
        return Arrays.asList(
                effect("equalizer"), effect("bassBoost"), effect("virtualizer"), effect("presetReverb"));
    }

    private void initialize() {
        // Session 7 is used throughout, and initialize must resolve true.
        assertEquals(true, resolved(promise -> module.initialize(7, promise)));
    }

    @Test
    public void packageRegistersNativeEqualizerAndNoViews() {
        assertEquals(1, modules.size());
        assertEquals("NativeEqualizer", module.getName());
        assertTrue(new EqualizerPackage().createViewManagers(null).isEmpty());
    }

    @Test
    public void isEqualizerSupportedProbesAnEqualizer() {
        assertEquals(true, resolved(module::isEqualizerSupported));
    }

    @Test
    public void isEqualizerSupportedResolvesFalseWithoutBandsOrWhenCreationFails() {
        // A bare construction mock answers 0 for the band count, and the module then reports no
        // support.
        try (MockedConstruction<Equalizer> noBands = mockConstruction(Equalizer.class)) {
            assertEquals(false, resolved(module::isEqualizerSupported));
        }
        // A constructor that throws must still resolve false, not reject.
        try (MockedConstruction<Equalizer> failing = mockConstruction(Equalizer.class, (equalizer, context) -> {
            throw new UnsupportedOperationException();
        })) {
            assertEquals(false, resolved(module::isEqualizerSupported));
        }
    }

    @Test
    public void initializeCreatesTheFourEffectsOnTheSession() {
        List<MockedConstruction<?>> effects = new ArrayList<>();
        try {
            for (Class<?> type : Arrays.asList(
                    Equalizer.class, BassBoost.class, Virtualizer.class, PresetReverb.class)) {
                // Android's effect constructors take (priority, audioSession), so [0, 7] means
                // priority 0 on session 7 for all four types.
                effects.add(mockConstruction(type,
                        (effect, context) -> assertEquals(Arrays.asList(0, 7), context.arguments())));
            }
            initialize();
            for (MockedConstruction<?> effect : effects) assertEquals(1, effect.constructed().size());
        } finally {
            // Construction mocks are thread-bound like static mocks, so each one is closed even
            // when an assertion fails.
            effects.forEach(MockedConstruction::close);
        }
    }

    @Test
    public void initializeAgainReleasesTheFirstEffects() throws Exception {
        initialize();
        List<AudioEffect> first = effects();
        initialize();
        // A released AudioEffect throws IllegalStateException from getId, so this proves the
        // second initialize released all four earlier effects.
        for (AudioEffect effect : first) assertThrows(IllegalStateException.class, effect::getId);
    }

    @Test
    public void setEqualizerEnabledSwitchesAllButReverbAndIsReported() throws Exception {
        initialize();
        assertEquals(true, resolved(promise -> module.setEqualizerEnabled(true, promise)));
        assertEquals(true, resolved(module::isEqualizerEnabled));
        assertTrue(effect("bassBoost").getEnabled());
        assertTrue(effect("virtualizer").getEnabled());
        // Enabling switches on the equalizer, bass boost and virtualizer but leaves the reverb
        // off.
        assertFalse(effect("presetReverb").getEnabled());

        // The reverb is switched on by hand so that disabling can be seen to leave it alone.
        effect("presetReverb").setEnabled(true);
        assertEquals(false, resolved(promise -> module.setEqualizerEnabled(false, promise)));
        assertEquals(false, resolved(module::isEqualizerEnabled));
        assertFalse(effect("equalizer").getEnabled());
        assertFalse(effect("bassBoost").getEnabled());
        assertFalse(effect("virtualizer").getEnabled());
        assertTrue(effect("presetReverb").getEnabled());
    }

    @Test
    public void getEqualizerBandsGivesEachBandInHertzAndMillibels() {
        initialize();
        ReadableArray bands = (ReadableArray) resolved(module::getEqualizerBands);
        // Five bands come from the shadow; centerFreq is 14000 for band 4 because the engine's
        // 14000000 milliHertz is reported in Hertz.
        assertEquals(5, bands.size());
        ReadableMap last = bands.getMap(4);
        assertEquals(4, last.getInt("band"));
        assertEquals(14000, last.getInt("centerFreq"));
        assertEquals(-1500, last.getInt("minRange"));
        assertEquals(1500, last.getInt("maxRange"));
        assertEquals(0, last.getInt("currentLevel"));
    }

    @Test
    public void setEqualizerBandLevelSetsThatBand() throws Exception {
        initialize();
        // Level -700 goes to band 3; band 2 staying 0 shows only the addressed band changed.
        assertEquals(true, resolved(promise -> module.setEqualizerBandLevel(3, -700, promise)));
        assertEquals(-700, ((Equalizer) effect("equalizer")).getBandLevel((short) 3));
        ReadableArray bands = (ReadableArray) resolved(module::getEqualizerBands);
        assertEquals(-700, bands.getMap(3).getInt("currentLevel"));
        assertEquals(0, bands.getMap(2).getInt("currentLevel"));
    }

    @Test
    public void getEqualizerPresetsNamesEachPreset() {
        initialize();
        ReadableArray presets = (ReadableArray) resolved(module::getEqualizerPresets);
        // Names are read from the shadow's zero-terminated bytes, so each must match its PRESETS
        // entry exactly, with the list index as the preset number.
        assertEquals(ShadowPhoneEqualizer.PRESETS.length, presets.size());
        for (int i = 0; i < presets.size(); i++) {
            assertEquals(i, presets.getMap(i).getInt("preset"));
            assertEquals(ShadowPhoneEqualizer.PRESETS[i], presets.getMap(i).getString("name"));
        }
    }

    @Test
    public void useEqualizerPresetSelectsIt() throws Exception {
        initialize();
        assertEquals(true, resolved(promise -> module.useEqualizerPreset(3, promise)));
        assertEquals(3, ((Equalizer) effect("equalizer")).getCurrentPreset());
    }

    @Test
    public void bassBoostIsEnabledByAPositiveStrengthAndReadBack() throws Exception {
        initialize();
        assertEquals(true, resolved(promise -> module.setBassBoost(600, promise)));
        assertTrue(effect("bassBoost").getEnabled());
        // getBassBoost resolves a Short; assertEquals on objects would fail comparing a Short to
        // the Integer 600, hence the cast.
        assertEquals((short) 600, resolved(module::getBassBoost));

        // Strength 0 still resolves true but disables the effect.
        assertEquals(true, resolved(promise -> module.setBassBoost(0, promise)));
        assertFalse(effect("bassBoost").getEnabled());
    }

    @Test
    public void virtualizerIsEnabledByAPositiveStrengthAndReadBack() throws Exception {
        initialize();
        assertEquals(true, resolved(promise -> module.setVirtualizer(400, promise)));
        assertTrue(effect("virtualizer").getEnabled());
        assertEquals((short) 400, resolved(module::getVirtualizer));

        assertEquals(true, resolved(promise -> module.setVirtualizer(0, promise)));
        assertFalse(effect("virtualizer").getEnabled());
    }

    @Test
    public void setReverbSelectsEachNamedPresetAndEnables() throws Exception {
        initialize();
        // Each name pairs with the preset at the same index in the array below.
        String[] names = {"room", "hall", "arena", "theater", "cathedral", "echo"};
        short[] presets = {PresetReverb.PRESET_SMALLROOM, PresetReverb.PRESET_MEDIUMHALL, PresetReverb.PRESET_LARGEHALL,
                PresetReverb.PRESET_MEDIUMROOM, PresetReverb.PRESET_LARGEROOM, PresetReverb.PRESET_NONE};
        PresetReverb reverb = effect("presetReverb");
        for (int i = 0; i < names.length; i++) {
            // Disabling before each call means the enabled check proves this very call enabled the
            // reverb.
            reverb.setEnabled(false);
            String name = names[i];
            assertEquals(true, resolved(promise -> module.setReverb(name, promise)));
            // The name is passed as the assertion message so a failure shows which name broke.
            assertEquals(name, presets[i], reverb.getPreset());
            assertTrue(name, reverb.getEnabled());
        }
    }

    @Test
    public void setReverbNoneDisablesAndKeepsThePresetAndNullRejects() throws Exception {
        initialize();
        resolved(promise -> module.setReverb("arena", promise));
        assertEquals(true, resolved(promise -> module.setReverb("none", promise)));
        PresetReverb reverb = effect("presetReverb");
        assertFalse(reverb.getEnabled());
        // "none" turns the reverb off without changing its preset, so the earlier "arena" choice,
        // PRESET_LARGEHALL, remains.
        assertEquals(PresetReverb.PRESET_LARGEHALL, reverb.getPreset());
        assertRejected(promise -> module.setReverb(null, promise));
    }

    @Test
    public void releaseFreesAllEffects() throws Exception {
        initialize();
        List<AudioEffect> effects = effects();
        assertEquals(true, resolved(module::release));
        for (AudioEffect effect : effects) assertThrows(IllegalStateException.class, effect::getId);
    }

    @Test
    public void everyEffectMethodRejectsBeforeInitializeAndAfterRelease() {
        // These are the ten effect methods; isEqualizerSupported, initialize, release and
        // isEqualizerEnabled are left out because they resolve without effects.
        List<Consumer<Promise>> calls = Arrays.asList(
                promise -> module.setEqualizerEnabled(true, promise), module::getEqualizerBands,
                promise -> module.setEqualizerBandLevel(0, 100, promise), module::getEqualizerPresets,
                promise -> module.useEqualizerPreset(0, promise), promise -> module.setBassBoost(100, promise),
                module::getBassBoost, promise -> module.setVirtualizer(100, promise), module::getVirtualizer,
                promise -> module.setReverb("hall", promise));
        calls.forEach(EqualizerModuleTest::assertRejected);
        initialize();
        resolved(module::release);
        calls.forEach(EqualizerModuleTest::assertRejected);
        // With no effects, isEqualizerEnabled resolves false rather than rejecting.
        assertEquals(false, resolved(module::isEqualizerEnabled));
    }
}
