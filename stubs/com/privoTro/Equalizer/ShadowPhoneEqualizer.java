/*
 * Robolectric shadows that answer default parameters for Equalizer, BassBoost and Virtualizer from
 * a table keyed by each parameter's bytes, falling back to Robolectric's defaults for unknown
 * keys.
 */
package com.privoTro.Equalizer;

import static android.media.audiofx.AudioEffect.concatArrays;
import static android.media.audiofx.AudioEffect.intToByteArray;
import static android.media.audiofx.AudioEffect.shortToByteArray;

import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowEqualizer;

/**
 * Stand-in for a phone's equalizer engine (not the project's code): a Robolectric shadow that
 * answers what a phone answers where Robolectric's ShadowEqualizer has no answer. A level range of
 * -1500..1500 millibels, five bands at 60, 230, 910, 3600 and 14000 Hz (given in milliHertz)
 * whose levels start at 0, and a few named presets. Values the module sets are kept by
 * Robolectric's ShadowAudioEffect and read back before these defaults.
 */
@Implements(Equalizer.class)
public class ShadowPhoneEqualizer extends ShadowEqualizer {
    static final String[] PRESETS = {"Normal", "Classical", "Jazz", "Pop", "Rock"};
    private static final int[] CENTER_FREQS = {60000, 230000, 910000, 3600000, 14000000};
    private static final Map<ByteBuffer, ByteBuffer> PHONE = new HashMap<>();

    static {
        // The range, bands and presets are fixed here, whereas a real device's Equalizer reports
        // whatever its audio effect engine supports, which differs between phones.
        put(intToByteArray(Equalizer.PARAM_LEVEL_RANGE),
                concatArrays(shortToByteArray((short) -1500), shortToByteArray((short) 1500)));
        for (int band = 0; band < CENTER_FREQS.length; band++) {
            put(key(Equalizer.PARAM_CENTER_FREQ, band), intToByteArray(CENTER_FREQS[band]));
            put(key(Equalizer.PARAM_BAND_LEVEL, band), shortToByteArray((short) 0));
        }
        put(intToByteArray(Equalizer.PARAM_GET_NUM_OF_PRESETS), shortToByteArray((short) PRESETS.length));
        for (int preset = 0; preset < PRESETS.length; preset++) {
            // A phone ends each name with a zero byte; Equalizer reads up to it.
            put(key(Equalizer.PARAM_GET_PRESET_NAME, preset),
                    concatArrays(PRESETS[preset].getBytes(StandardCharsets.ISO_8859_1), new byte[1]));
        }
    }

    private static byte[] key(int param, int index) {
        return concatArrays(intToByteArray(param), intToByteArray(index));
    }

    private static void put(byte[] key, byte[] value) {
        PHONE.put(ByteBuffer.wrap(key), ByteBuffer.wrap(value));
    }

    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
        ByteBuffer value = PHONE.get(parameter);
        return value != null ? Optional.of(value) : super.getDefaultParameter(parameter);
    }

    /**
     * BassBoost and Virtualizer (both PARAM_STRENGTH 1) answer a strength of 0 until one is set,
     * as a phone does.
     */
    @Implements(BassBoost.class)
    public static class ShadowPhoneBassBoost extends ShadowAudioEffect {
        private static final ByteBuffer STRENGTH = ByteBuffer.wrap(intToByteArray(BassBoost.PARAM_STRENGTH));

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            return STRENGTH.equals(parameter)
                    ? Optional.of(ByteBuffer.wrap(shortToByteArray((short) 0)))
                    : super.getDefaultParameter(parameter);
        }
    }

    @Implements(Virtualizer.class)
    public static class ShadowPhoneVirtualizer extends ShadowPhoneBassBoost {
    }
}
