package org.renrito.app;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Jobs 4 to 8, through AudioDeviceBridge as the native side calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.renrito.app.AudioDeviceBridge",
        shadows = {NativeSide.Audio.class, SoundCard.Track.class})
public class AudioDeviceBridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAudioManager audio;

    @Before
    public void soundCard() {
        // The callback queues are static, so without clearing, callbacks left from an earlier test
        // would be counted here.
        NativeSide.Audio.reset();
        SoundCard.Track.routedId = -1;
        audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        ShadowBuild.setModel(null);
        // Every device gets a distinct id (7 and 2 out, 8 and 3 in), so a listing or routing
        // mix-up between devices or directions shows.
        audio.setOutputDevices(Arrays.asList(
                SoundCard.device(7, AudioDeviceInfo.TYPE_USB_HEADSET, "Card", true),
                SoundCard.device(2, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, null, true)));
        // The padded name " Card In " checks that the listing trims it, as the expected "Card In"
        // below shows.
        audio.setInputDevices(Arrays.asList(
                SoundCard.device(8, AudioDeviceInfo.TYPE_USB_DEVICE, " Card In ", false),
                SoundCard.device(3, AudioDeviceInfo.TYPE_WIRED_HEADSET, "Mic", false)));
    }

    @Test
    public void listsDevicesOfEachDirection() {
        // Each entry is id, type code, a 1/0 flag and name, tab-separated. The USB headset reads
        // "7\t22\t1\tCard" and the speaker, whose name is null, reads "2\t2\t0\t", so a null name
        // becomes empty. Here the flag is 1 exactly for the USB devices.
        assertArrayEquals(new String[] {"7\t22\t1\tCard", "2\t2\t0\t"}, AudioDeviceBridge.list(app, false));
        assertArrayEquals(new String[] {"8\t11\t1\tCard In", "3\t3\t0\tMic"}, AudioDeviceBridge.list(app, true));
    }

    @Test
    public void watchReportsChangesOnTheMainThreadOnce() throws Exception {
        // The watch flag is static and an earlier test may have set it, so it is cleared before
        // two watch calls test that only one registration happens.
        ReflectionHelpers.setStaticField(AudioDeviceBridge.class, "watched", false);
        AudioDeviceBridge.watch(app);
        AudioDeviceBridge.watch(app);
        // A new callback is told of the devices already there; one registration tells once.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, NativeSide.Audio.devicesChanged.size());
        NativeSide.Audio.devicesChanged.clear();
        // An added and then removed device should each give one callback; each true below means
        // that callback ran on the main looper.
        AudioDeviceInfo added = SoundCard.device(9, AudioDeviceInfo.TYPE_USB_ACCESSORY, "New", false);
        audio.addInputDevice(added, true);
        shadowOf(Looper.getMainLooper()).idle();
        audio.removeInputDevice(added, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(true, true), new ArrayList<>(NativeSide.Audio.devicesChanged));
    }

    @Test
    public void outputPlaysOnTheChosenDevice() {
        List<byte[]> played = new ArrayList<>();
        // The listener collects every buffer the shadow track receives, so the bytes written can
        // be compared with what was played.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
        // Device 7 exists, so the track is routed to it and takeNote has nothing to report.
        assertTrue(AudioDeviceBridge.startOutput(app, 7, 48000, 2));
        assertEquals(7, SoundCard.Track.routedId);
        assertNull(AudioDeviceBridge.takeNote());

        byte[] pcm = {1, 2, 3, 4, 5, 6, 7, 8};
        assertEquals(8, AudioDeviceBridge.writeOutput(pcm, 8));
        assertArrayEquals(pcm, played.get(0));
        // A zero length gives -1, not 0, so the native side can tell it apart from a write of
        // nothing.
        assertEquals(-1, AudioDeviceBridge.writeOutput(pcm, 0));
        // Volumes are clamped to 0..1: 1.5 reaches the track as 1 and -0.2 as 0.
        AudioDeviceBridge.setOutputVolume(1.5f);
        assertEquals(1f, SoundCard.Track.volume, 0f);
        AudioDeviceBridge.setOutputVolume(-0.2f);
        assertEquals(0f, SoundCard.Track.volume, 0f);

        // Once output is stopped, writes give -1.
        AudioDeviceBridge.stopOutput();
        assertEquals(-1, AudioDeviceBridge.writeOutput(pcm, 8));
    }

    @Test
    public void inputChunksReachTheNativeSideUntilStopped() throws Exception {
        // Each read fills its buffer with the next counter value, so the first chunk is all 1s and
        // the second all 2s, which checks both the order and the chunk boundary.
        AtomicInteger reads = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, (byte) reads.incrementAndGet());
                return size;
            }
        });
        assertTrue(AudioDeviceBridge.startInput(app, 8, 16000, 1));
        assertNull(AudioDeviceBridge.takeNote());
        // 16000 Hz gives 320 frames a 20 ms chunk, below the 960-frame floor: 1920 bytes.
        byte[] first = NativeSide.Audio.input.poll(5, SECONDS);
        assertEquals(1920, first.length);
        assertEquals(1, first[0]);
        // Index 1919 is the last byte of the second 1920-byte chunk.
        assertEquals(2, NativeSide.Audio.input.poll(5, SECONDS)[1919]);

        // The queue is emptied after the stop, then left for 50 ms: anything arriving meanwhile
        // would mean the reader thread kept running.
        AudioDeviceBridge.stopInput();
        NativeSide.Audio.input.clear();
        Thread.sleep(50);
        assertTrue(NativeSide.Audio.input.isEmpty());
    }

    @Test
    public void readErrorIsReportedOnceAndEndsTheReader() throws Exception {
        AtomicInteger reads = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                reads.incrementAndGet();
                return -3;
            }
        });
        assertTrue(AudioDeviceBridge.startInput(app, 8, 48000, 2));
        // The negative read result is handed to the native side unchanged as the error code.
        assertEquals(-3, (int) NativeSide.Audio.inputErrors.poll(5, SECONDS));
        Thread.sleep(50);
        // No second error and a single read after 50 ms show that the reader ends at its first
        // failed read instead of retrying.
        assertTrue(NativeSide.Audio.inputErrors.isEmpty());
        assertEquals(1, reads.get());
        AudioDeviceBridge.stopInput();
    }

    @Test
    public void missingDeviceFallsBackWithTheLatestNoteOnce() {
        // Ids 99 and 98 are not among the devices set up, so both starts fall back to the default
        // devices yet still return true.
        assertTrue(AudioDeviceBridge.startOutput(app, 99, 48000, 1));
        assertTrue(AudioDeviceBridge.startInput(app, 98, 48000, 1));
        // Only the latest note is kept: the input note replaced the output one, and takeNote
        // clears it, so the next call returns null.
        assertEquals("The USB sound card was not found for input; using the phone's default input.",
                AudioDeviceBridge.takeNote());
        assertNull(AudioDeviceBridge.takeNote());
        assertTrue(AudioDeviceBridge.startOutput(app, 99, 48000, 1));
        assertEquals("The USB sound card was not found for output; using the phone's default output.",
                AudioDeviceBridge.takeNote());
        AudioDeviceBridge.stopOutput();
        AudioDeviceBridge.stopInput();
    }
}
