package org.renrito.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The start example: plays the app's native Qt side on the app as Robolectric starts it from the
 * manifest, with a stand-in USB sound card and an echoing CDC serial adapter. Its input comes
 * from the system properties port, baud, send, rate and channels (see the README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"org.renrito.app.UsbSerialBridge", "org.renrito.app.AudioDeviceBridge"},
        shadows = {NativeSide.Serial.class, NativeSide.Audio.class, SerialAdapter.class, SoundCard.Track.class})
public class NativeSideExample {
    @Test
    public void run() throws Exception {
        // The default port name matches the adapter attached below (1234:5678, one port), so the
        // run works with no properties set.
        String port = System.getProperty("port", "USB 1234:5678 port 1");
        int baud = Integer.getInteger("baud", 115200);
        byte[] send = System.getProperty("send", "hello").getBytes(UTF_8);
        int rate = Integer.getInteger("rate", 48000);
        int channels = Integer.getInteger("channels", 2);

        // 1. The app and the last crash line.
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("app: " + app.getClass().getName());
        File crash = new File(app.getFilesDir(), CrashLog.FILE);
        // The file is only read; a missing file prints "none".
        System.out.println("last crash: " + (crash.exists() ? new String(Files.readAllBytes(crash.toPath()), UTF_8) : "none"));

        // 2. The stand-in devices.
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        // The ids 10 and 11 are the ones startOutput and startInput ask for below, so neither
        // falls back to a default device.
        audio.setOutputDevices(Arrays.asList(SoundCard.device(10, AudioDeviceInfo.TYPE_USB_DEVICE, "USB Sound Card", true)));
        audio.setInputDevices(Arrays.asList(SoundCard.device(11, AudioDeviceInfo.TYPE_USB_DEVICE, "USB Sound Card", false)));
        byte[] tone = tone(rate, channels);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Every read copies from the start of the tone, so each chunk replays its opening;
                // when the tone is shorter than the request, fewer bytes than asked are returned.
                int n = Math.min(size, tone.length);
                System.arraycopy(tone, 0, data, offset, n);
                return n;
            }
        });
        // Permission is granted up front and the adapter has one CDC port, so open below needs no
        // user answer.
        SerialAdapter.attach(app, "/dev/bus/usb/001/002", 0x1234, 0x5678, "Serial Adapter", 1, true);
        SerialAdapter.echo = true;
        System.out.println("devices: USB sound card (output 10, input 11), echoing CDC serial adapter 1234:5678");

        // 3. Audio.
        System.out.println("audio outputs: " + Arrays.toString(AudioDeviceBridge.list(app, false)));
        System.out.println("audio inputs: " + Arrays.toString(AudioDeviceBridge.list(app, true)));
        System.out.println("startOutput: " + AudioDeviceBridge.startOutput(app, 10, rate, channels));
        System.out.println("writeOutput: " + AudioDeviceBridge.writeOutput(tone, tone.length) + " bytes written");
        // Output is stopped before input starts, so the two directions run one after the other.
        AudioDeviceBridge.stopOutput();
        System.out.println("startInput: " + AudioDeviceBridge.startInput(app, 11, rate, channels));
        int received = 0;
        // The loop ends on a 200 ms gap or once at least a tone's length has arrived. A chunk
        // polled after the total is reached is not counted.
        for (byte[] chunk; (chunk = NativeSide.Audio.input.poll(200, MILLISECONDS)) != null && received < tone.length; )
            received += chunk.length;
        AudioDeviceBridge.stopInput();
        System.out.println("input: " + received + " bytes received");
        System.out.println("note: " + AudioDeviceBridge.takeNote());

        // 4. Serial.
        System.out.println("serial ports: " + Arrays.toString(UsbSerialBridge.listPorts(app)));
        // open answers with either a decimal handle or a message; the regex tells them apart, and
        // only a handle leads to the write and read below.
        String opened = UsbSerialBridge.open(app, port, baud);
        System.out.println("open: " + opened);
        if (opened.matches("\\d+")) {
            int handle = Integer.parseInt(opened);
            System.out.println("write: " + UsbSerialBridge.write(handle, send));
            ByteArrayOutputStream echo = new ByteArrayOutputStream();
            // Each queued entry is "handle:text". The text after the first colon is turned back
            // into bytes with ISO-8859-1, one byte per character, so the echo is rebuilt byte for
            // byte. The loop stops once as many bytes as were sent have arrived, or after a 1 s
            // silence.
            for (String data; echo.size() < send.length && (data = NativeSide.Serial.data.poll(1000, MILLISECONDS)) != null; )
                echo.write(data.substring(data.indexOf(':') + 1).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
            System.out.println("received: " + echo.toString(UTF_8));
            UsbSerialBridge.close(handle);
        }
        // transact opens the port itself, sends the bytes, and the answer it returns is printed as
        // UTF-8 text.
        System.out.println("transact: " + new String(UsbSerialBridge.transact(app, port, baud, send, 300), UTF_8));
    }

    /** 100 ms of a 440 Hz tone, 16-bit little-endian, interleaved. */
    private static byte[] tone(int rate, int channels) {
        // A tenth of the rate is 100 ms of frames: at 48000 Hz and 2 channels that is 4800 frames
        // and 4800 × 2 × 2 = 19200 bytes.
        int frames = rate / 10;
        byte[] pcm = new byte[frames * channels * 2];
        for (int f = 0; f < frames; f++) {
            // The amplitude 8000 stays well inside the 16-bit range, so the cast to short never
            // wraps.
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * f / rate));
            for (int c = 0; c < channels; c++) {
                // The low byte goes first, then the high byte, and every channel of a frame gets
                // the same sample.
                pcm[(f * channels + c) * 2] = (byte) s;
                pcm[(f * channels + c) * 2 + 1] = (byte) (s >> 8);
            }
        }
        return pcm;
    }
}
