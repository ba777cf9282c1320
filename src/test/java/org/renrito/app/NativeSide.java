package org.renrito.app;

import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Test-side stand-in for the app's native Qt side: Robolectric shadows of the bridges' native
 * callbacks, which queue what they are handed. The bridge must be instrumented for them to apply.
 */
public final class NativeSide {
    private NativeSide() {}

    @Implements(UsbSerialBridge.class)
    public static class Serial {
        /** "handle:text" for each nativeOnData, the bytes read as ISO-8859-1. */
        public static final BlockingQueue<String> data = new LinkedBlockingQueue<>();
        /** "handle:message" for each nativeOnError. */
        public static final BlockingQueue<String> errors = new LinkedBlockingQueue<>();

        @Implementation
        protected static void nativeOnData(int handle, byte[] bytes) {
            data.add(handle + ":" + new String(bytes, StandardCharsets.ISO_8859_1));
        }

        @Implementation
        protected static void nativeOnError(int handle, String message) {
            errors.add(handle + ":" + message);
        }

        public static void reset() {
            data.clear();
            errors.clear();
        }
    }

    @Implements(AudioDeviceBridge.class)
    public static class Audio {
        /** A copy of each chunk handed to nativeOnInput. */
        public static final BlockingQueue<byte[]> input = new LinkedBlockingQueue<>();
        public static final BlockingQueue<Integer> inputErrors = new LinkedBlockingQueue<>();
        /** For each nativeOnDevicesChanged, whether it ran on the main thread. */
        public static final BlockingQueue<Boolean> devicesChanged = new LinkedBlockingQueue<>();

        @Implementation
        protected static void nativeOnInput(byte[] pcm16le, int length) {
            input.add(Arrays.copyOf(pcm16le, length));
        }

        @Implementation
        protected static void nativeOnDevicesChanged() {
            devicesChanged.add(Looper.myLooper() == Looper.getMainLooper());
        }

        @Implementation
        protected static void nativeOnInputError(int code) {
            inputErrors.add(code);
        }

        public static void reset() {
            input.clear();
            inputErrors.clear();
            devicesChanged.clear();
        }
    }
}
