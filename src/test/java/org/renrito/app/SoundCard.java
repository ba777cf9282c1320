package org.renrito.app;

import android.media.AudioDeviceInfo;
import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test-side stand-in for sound devices: device builds an AudioDeviceInfo with the id, name and
 * direction that Robolectric's builder leaves unset, and Track adds to Robolectric's AudioTrack
 * shadow the routing and volume calls that it does not model.
 */
public final class SoundCard {
    private SoundCard() {}

    public static AudioDeviceInfo device(int id, int type, String productName, boolean output) {
        AudioDeviceInfo info = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        Object port = ReflectionHelpers.getField(info, "mPort");
        ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", id);
        ReflectionHelpers.setField(port, "mName", productName);
        // AudioPort.ROLE_SINK (2) for outputs, ROLE_SOURCE (1) for inputs.
        ReflectionHelpers.setField(port, "mRole", output ? 2 : 1);
        return info;
    }

    @Implements(AudioTrack.class)
    public static class Track extends ShadowAudioTrack {
        /** The device id the last track was routed to (-1 for none) and its last volume. */
        public static volatile int routedId = -1;
        public static volatile float volume = -1;

        @Implementation
        protected boolean native_setOutputDevice(int deviceId) {
            routedId = deviceId;
            return true;
        }

        @Implementation
        protected void native_setVolume(float left, float right) {
            volume = left;
        }
    }
}
