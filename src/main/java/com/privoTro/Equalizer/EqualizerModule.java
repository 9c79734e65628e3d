/*
 * Exposes Android audio effects to JavaScript as a React Native module named NativeEqualizer, and
 * every call answers through a Promise. initialize must run first: it releases any previous
 * effects and attaches a new equalizer, bass boost, virtualizer and preset reverb to the given
 * audio session. The four effect fields are the shared state. Most methods check their effect for
 * null and reject with EQUALIZER_ERROR when it is missing, so calls made before initialize or
 * after release fail without throwing. Parameters use the platform's units: millibels for band
 * levels, milliHertz for center frequencies, and 0 to 1000 for strengths.
 */
package com.privoTro.Equalizer;

import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

public class EqualizerModule extends ReactContextBaseJavaModule {
    private static final String TAG = "EqualizerModule";
    private final ReactApplicationContext reactContext;
    
    /**
     * Effect instances bound to the current session. They are null before initialize and after
     * releaseResources, and the getters and setters treat that null as the not-initialized signal.
     */
    private Equalizer equalizer = null;
    private BassBoost bassBoost = null;
    private Virtualizer virtualizer = null;
    private PresetReverb presetReverb = null;
    private int audioSessionId = 0;
    private boolean isEnabled = false;

    public EqualizerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "NativeEqualizer";
    }

    /**
     * Releases each non-null effect and nulls its field, so later calls see the module as
     * uninitialized. Exceptions are logged and not rethrown, so callers such as release() still
     * resolve.
     */
    private void releaseResources() {
        try {
            if (equalizer != null) {
                equalizer.release();
                equalizer = null;
            }
            if (bassBoost != null) {
                bassBoost.release();
                bassBoost = null;
            }
            if (virtualizer != null) {
                virtualizer.release();
                virtualizer = null;
            }
            if (presetReverb != null) {
                presetReverb.release();
                presetReverb = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "释放均衡器资源失败: " + e.getMessage());
        }
    }

    @ReactMethod
    public void initialize(int audioSessionId, Promise promise) {
        try {
            this.audioSessionId = audioSessionId;
            
            // Releasing first means a second initialize call replaces the previous effects instead
            // of leaving them held.
            releaseResources();
            
            // 使用 audioSessionId 创建音频效果器
            equalizer = new Equalizer(0, audioSessionId);
            // Each constructor is passed priority 0. If one constructor throws, the effects
            // created before it stay assigned, the later fields stay null, and the promise is
            // rejected.
            bassBoost = new BassBoost(0, audioSessionId);
            virtualizer = new Virtualizer(0, audioSessionId);
            presetReverb = new PresetReverb(0, audioSessionId);
            
            Log.d(TAG, "均衡器初始化成功，Session ID: " + audioSessionId);
            promise.resolve(true);
        } catch (Exception e) {
            Log.e(TAG, "初始化均衡器失败: " + e.getMessage());
            promise.reject("EQUALIZER_ERROR", "初始化均衡器失败: " + e.getMessage());
        }
    }

    @ReactMethod
    public void setEqualizerEnabled(boolean enabled, Promise promise) {
        try {
            if (equalizer == null) {
                promise.reject("EQUALIZER_ERROR", "均衡器未初始化");
                return;
            }

            // The equalizer, bass boost and virtualizer are switched together, but the preset
            // reverb is not; only setReverb switches it. This also re-enables a bass boost or
            // virtualizer that was turned off with strength 0.
            equalizer.setEnabled(enabled);
            if (bassBoost != null) bassBoost.setEnabled(enabled);
            if (virtualizer != null) virtualizer.setEnabled(enabled);
            
            this.isEnabled = enabled;
            promise.resolve(enabled);
        } catch (Exception e) {
            Log.e(TAG, "设置均衡器状态失败: " + e.getMessage());
            promise.reject("EQUALIZER_ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void isEqualizerEnabled(Promise promise) {
        try {
            // Reads the state back from the effect itself. An uninitialized module resolves false
            // here instead of rejecting.
            if (equalizer != null) {
                promise.resolve(equalizer.getEnabled());
            } else {
                promise.resolve(false);
            }
        } catch (Exception e) {
            Log.e(TAG, "获取均衡器状态失败: " + e.getMessage());
            promise.reject("EQUALIZER_ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void getEqualizerBands(Promise promise) {
        try {
            if (equalizer == null) {
                promise.reject("EQUALIZER_ERROR", "均衡器未初始化");
                return;
            }

            short bands = equalizer.getNumberOfBands();
            WritableArray bandsArray = Arguments.createArray();

            // Builds one map per band, with indices from 0 to getNumberOfBands()-1. These indices
            // are what setEqualizerBandLevel expects.
            for (short i = 0; i < bands; i++) {
                WritableMap band = Arguments.createMap();
                band.putInt("band", i);
                // getCenterFreq reports milliHertz, so 60000 becomes 60, and integer division
                // drops any fraction.
                band.putInt("centerFreq", equalizer.getCenterFreq(i) / 1000); // 转换为 Hz
                // The millibel level range is the same for every band and is queried for each one.
                // minRange and maxRange bound the levels to pass to setEqualizerBandLevel.
                band.putInt("minRange", equalizer.getBandLevelRange()[0]);
                band.putInt("maxRange", equalizer.getBandLevelRange()[1]);
                band.putInt("currentLevel", equalizer.getBandLevel(i));
                bandsArray.pushMap(band);
            }

            promise.resolve(bandsArray);
        } catch (Exception e) {
            Log.e(TAG, "获取均衡器频段失败: " + e.getMessage());
            promise.reject("EQUALIZER_ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void setEqualizerBandLevel(int band, int level, Promise promise) {
        try {
            if (equalizer == null) {
                promise.reject("EQUALIZER_ERROR", "均衡器未初始化");
                return;
            }

            // Both arguments are narrowed to short, so values outside -32768..32767 wrap; for
            // example, 40000 becomes -25536. Keep to the indices and range reported by
            // getEqualizerBands.
            equalizer.setBandLevel((short) band, (short) level);
            promise.resolve(true);
        } catch (Exception e) {
            Log.e(TAG, "设置均衡器频段失败: " + e.getMessage());
            promise.reject("EQUALIZER_ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void getEqualizerPresets(Promise promise) {
        try {
            if (equalizer == null) {
                promise.reject("EQUALIZER_ERROR", "均衡器未初始化");
                return;
            }

            short presets = equalizer.getNumberOfPresets();
            WritableArray presetsArray = Arguments.createArray();

            // Preset indices run from 0 to getNumberOfPresets()-1 and are the values
            // useEqualizerPreset takes.
            for (short i = 0; i < presets; i++) {
                WritableMap preset = Arguments.createMap();
                preset.putInt("preset", i);
                preset.putString("name", equalizer.getPresetName(i));
                presetsArray.pushMap(preset);
            }

            promise.resolve(presetsArray);
        } catch (Exception e) {
            Log.e(TAG, "获取均衡器预设失败: " + e.getMessage());
            promise.reject("EQUALIZER_ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void useEqualizerPreset(int preset, Promise promise) {
        try {
            if (equalizer == null) {
                promise.reject("EQUALIZER_ERROR", "均衡器未初始化");
                return;
            }

            // Applying a preset rewrites the band levels, so a following getEqualizerBands call
            // reports the preset's levels.
            equalizer.usePreset((short) preset);
            promise.resolve(true);
        } catch (Exception e) {
            Log.e(TAG, "使用均衡器预设失败: " + e.getMessage());
            promise.reject("EQUALIZER_ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void setBassBoost(int strength, Promise promise) {
        try {
            if (bassBoost == null) {
                promise.reject("EQUALIZER_ERROR", "低音增强未初始化");
                return;
            }

            // 强度大于 0 时启用效果器，然后设置强度
            bassBoost.setEnabled(strength > 0);
            // Strength is on the platform's 0 to 1000 scale and is narrowed to short. A strength
            // of 0 leaves the effect disabled, but 0 is still stored as its strength.
            bassBoost.setStrength((short) strength);
            promise.resolve(true);
        } catch (Exception e) {
            Log.e(TAG, "设置低音增强失败: " + e.getMessage());
            promise.reject("EQUALIZER_ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void getBassBoost(Promise promise) {
        try {
            if (bassBoost == null) {
                promise.reject("EQUALIZER_ERROR", "低音增强未初始化");
                return;
            }

            // The strength may be rounded from the value set when the device supports fewer steps.
            promise.resolve(bassBoost.getRoundedStrength());
        } catch (Exception e) {
            Log.e(TAG, "获取低音增强失败: " + e.getMessage());
            promise.reject("EQUALIZER_ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void setVirtualizer(int strength, Promise promise) {
        try {
            if (virtualizer == null) {
                promise.reject("EQUALIZER_ERROR", "虚拟环绕声未初始化");
                return;
            }

            // 强度大于 0 时启用效果器，然后设置强度
            virtualizer.setEnabled(strength > 0);
            // Follows the same enable-then-set pattern and 0 to 1000 scale as setBassBoost.
            virtualizer.setStrength((short) strength);
            promise.resolve(true);
        } catch (Exception e) {
            Log.e(TAG, "设置虚拟环绕声失败: " + e.getMessage());
            promise.reject("EQUALIZER_ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void getVirtualizer(Promise promise) {
        try {
            if (virtualizer == null) {
                promise.reject("EQUALIZER_ERROR", "虚拟环绕声未初始化");
                return;
            }

            promise.resolve(virtualizer.getRoundedStrength());
        } catch (Exception e) {
            Log.e(TAG, "获取虚拟环绕声失败: " + e.getMessage());
            promise.reject("EQUALIZER_ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void release(Promise promise) {
        try {
            // releaseResources catches its own exceptions, so this resolves true. After it runs,
            // the effect getters and setters reject until initialize runs again.
            releaseResources();
            promise.resolve(true);
        } catch (Exception e) {
            Log.e(TAG, "释放均衡器资源失败: " + e.getMessage());
            promise.reject("EQUALIZER_ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void isEqualizerSupported(Promise promise) {
        try {
            // Builds a throwaway equalizer on session 0, the global output mix, apart from the
            // module's fields. It counts as supported when it reports at least one band.
            Equalizer testEq = new Equalizer(0, 0);
            boolean supported = testEq.getNumberOfBands() > 0;
            testEq.release();
            promise.resolve(supported);
        } catch (Exception e) {
            Log.e(TAG, "检查均衡器支持失败: " + e.getMessage());
            // Any failure, such as the constructor throwing on a device without the effect,
            // resolves false instead of rejecting.
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void setReverb(String reverbType, Promise promise) {
        try {
            if (presetReverb == null) {
                promise.reject("EQUALIZER_ERROR", "混响未初始化");
                return;
            }

            // "none" only disables the reverb, and the preset chosen earlier stays set.
            if ("none".equals(reverbType)) {
                presetReverb.setEnabled(false);
                Log.d(TAG, "混响已关闭");
                promise.resolve(true);
                return;
            }

            short preset = PresetReverb.PRESET_NONE;
            // Maps room, hall, arena, theater and cathedral to small room, medium hall, large
            // hall, medium room and large room. A null reverbType makes this string switch throw
            // NullPointerException, which the catch turns into a rejection.
            switch (reverbType) {
                case "room":
                    preset = PresetReverb.PRESET_SMALLROOM;
                    break;
                case "hall":
                    preset = PresetReverb.PRESET_MEDIUMHALL;
                    break;
                case "arena":
                    preset = PresetReverb.PRESET_LARGEHALL;
                    break;
                case "theater":
                    preset = PresetReverb.PRESET_MEDIUMROOM;
                    break;
                case "cathedral":
                    preset = PresetReverb.PRESET_LARGEROOM;
                    break;
                // An unknown name selects PRESET_NONE, and the effect is still enabled below.
                default:
                    preset = PresetReverb.PRESET_NONE;
            }

            presetReverb.setPreset(preset);
            presetReverb.setEnabled(true);
            Log.d(TAG, "混响设置为: " + reverbType);
            promise.resolve(true);
        } catch (Exception e) {
            Log.e(TAG, "设置混响失败: " + e.getMessage());
            promise.reject("EQUALIZER_ERROR", "设置混响失败: " + e.getMessage());
        }
    }
}
