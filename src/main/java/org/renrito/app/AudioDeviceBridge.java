/*
 * Connects native audio code to Android's device list, playback and capture. Native code opens a
 * stream with startOutput or startInput. Each first tears down any previous stream, builds a new
 * one, then routes it to the device whose id came from list. When that id is gone or routing is
 * refused, the stream still starts on the default route and a message is left for takeNote. Output
 * is pushed by writeOutput on the caller's thread, while a dedicated reader thread pulls input and
 * forwards chunks through nativeOnInput. All stream state is static and guarded by the class lock,
 * so there is one track and one record per process.
 */
package org.renrito.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Audio I/O through classic android.media: an AudioTrack (MODE_STREAM,
 * usage MEDIA) for output and an AudioRecord for input, both routed with
 * setPreferredDevice to the chosen device. Output is written synchronously
 * by the caller; input is read on its own thread and handed to native code.
 */
public class AudioDeviceBridge {
    private static final String TAG = "RenriToAudio";

    // Called on the input reader thread for each captured chunk.
    public static native void nativeOnInput(byte[] pcm16le, int length);
    // Called on the main thread when an AudioDeviceCallback fires.
    public static native void nativeOnDevicesChanged();
    // Input thread hit a read error. The thread exits after calling this.
    public static native void nativeOnInputError(int code);

    /**
     * The single playback stream; null whenever output is stopped or failed to open, which
     * writeOutput and setOutputVolume check before use.
     */
    private static AudioTrack track;
    private static AudioRecord record;
    private static Thread inThread;
    /**
     * Loop flag for the reader thread; volatile because stopInput clears it from another thread
     * while the reader never takes the class lock.
     */
    private static volatile boolean inRun;
    /**
     * Set on the first watch call so the device callback is registered at most once.
     */
    private static boolean watched;
    // One-shot user-facing note about a routing fallback.
    private static String note;
    // ---- Device enumeration ----

    private static AudioManager am(Context ctx) {
        return (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Linear scan of the current input or output devices by id. Returns null when no device has
     * that id, for example after it was unplugged, and the start methods then fall back to the
     * default route.
     */
    private static AudioDeviceInfo find(Context ctx, int id, boolean input) {
        for (AudioDeviceInfo d : am(ctx).getDevices(input
                ? AudioManager.GET_DEVICES_INPUTS : AudioManager.GET_DEVICES_OUTPUTS)) {
            if (d.getId() == id) return d;
        }
        return null;
    }

    private static boolean isUsb(int type) {
        return type == AudioDeviceInfo.TYPE_USB_DEVICE
                || type == AudioDeviceInfo.TYPE_USB_HEADSET
                || type == AudioDeviceInfo.TYPE_USB_ACCESSORY;
    }

    /** "id\ttype\tis_usb\tproduct", one entry per device, for the UI only. */
    public static String[] list(Context ctx, boolean input) {
        // A null product name becomes an empty final field, so every row still splits into four
        // fields; the third field is "1" only for the three types isUsb accepts.
        AudioDeviceInfo[] devs = am(ctx).getDevices(input
                ? AudioManager.GET_DEVICES_INPUTS : AudioManager.GET_DEVICES_OUTPUTS);
        String[] out = new String[devs.length];
        for (int i = 0; i < devs.length; i++) {
            AudioDeviceInfo d = devs[i];
            CharSequence name = d.getProductName();
            out[i] = d.getId() + "\t" + d.getType() + "\t"
                    + (isUsb(d.getType()) ? "1" : "0") + "\t"
                    + (name != null ? name.toString().trim() : "");
        }
        return out;
    }

    /**
     * One callback handles both additions and removals and is delivered on the main looper, so
     * nativeOnDevicesChanged always runs on the main thread; repeat calls return at once.
     */
    public static synchronized void watch(Context ctx) {
        if (watched) return;
        watched = true;
        am(ctx).registerAudioDeviceCallback(new AudioDeviceCallback() {
            @Override public void onAudioDevicesAdded(AudioDeviceInfo[] a) {
                nativeOnDevicesChanged();
            }
            @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] r) {
                nativeOnDevicesChanged();
            }
        }, new Handler(Looper.getMainLooper()));
    }

    // ---- Output ----

    /** Opens a mono or stereo s16 streaming AudioTrack. */
    public static synchronized boolean startOutput(Context ctx, int deviceId, int rate, int channels) {
        // Releases any previous track first, so a failed start leaves output stopped rather than
        // still on the old stream.
        stopOutput();
        int channelMask = channels >= 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        int min = AudioTrack.getMinBufferSize(rate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
        // A non-positive minimum means the platform rejects this rate and channel combination or
        // reports an error, so no track is built.
        if (min <= 0) return false;
        // At least ~200 ms of 16-bit audio.
        int buf = Math.max(min, rate / 10 * channels * 4);
        try {
            track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(rate)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setChannelMask(channelMask)
                            .build())
                    .setBufferSizeInBytes(buf)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
        } catch (Exception e) {
            Log.e(TAG, "AudioTrack", e);
            track = null;
            return false;
        }
        // A successful build does not guarantee a usable track; an uninitialized one is released
        // so the field never holds a track that cannot play.
        if (track.getState() != AudioTrack.STATE_INITIALIZED) {
            track.release();
            track = null;
            return false;
        }
        // Routing is tried only once the track exists. Both fallbacks still return true, because
        // the stream plays on the default output and the user learns of it through takeNote.
        AudioDeviceInfo dev = find(ctx, deviceId, false);
        if (dev == null) {
            Log.w(TAG, "output device " + deviceId + " not found");
            setNote("The USB sound card was not found for output; using the phone's default output.");
        } else if (!track.setPreferredDevice(dev)) {
            Log.w(TAG, "setPreferredDevice output failed for " + deviceId);
            setNote("Android would not select the USB sound card for output; sound may play from the phone speaker.");
        }
        track.play();
        return true;
    }

    /** Writes interleaved s16 LE. Returns the AudioTrack.write result
     *  (bytes written or an error code), or -1 if there is no track or
     *  nothing to write. */
    public static synchronized int writeOutput(byte[] pcm16le, int length) {
        // A zero or negative length returns -1 without touching the track. In stream mode write
        // blocks until the data is queued, and since the class lock is held, stopOutput and the
        // other output calls wait meanwhile.
        if (track == null || length <= 0) return -1;
        return track.write(pcm16le, 0, length);
    }

    public static synchronized void setOutputVolume(float linear) {
        // Clamped to 0..1, so 1.5 plays at full volume and -0.2 mutes.
        if (track != null) track.setVolume(Math.max(0f, Math.min(1f, linear)));
    }

    public static synchronized void stopOutput() {
        // pause/flush, then stop+release frees the track; each step may fail.
        if (track != null) {
            // Separate catches mean release and clearing the field still happen when an earlier
            // step throws.
            try { track.pause(); } catch (Exception ignored) {}
            try { track.flush(); } catch (Exception ignored) {}
            try { track.stop(); } catch (Exception ignored) {}
            try { track.release(); } catch (Exception ignored) {}
            track = null;
        }
    }

    // ---- Input ----

    /** Opens a mono or stereo s16 AudioRecord (default source) and spawns
     *  a reader thread delivering chunks via nativeOnInput. */
    public static synchronized boolean startInput(Context ctx, int deviceId, int rate, int channels) {
        // Same teardown-first rule as output: the old reader thread is stopped and the old record
        // released before a new one is built.
        stopInput();
        int channelMask = channels >= 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        int min = AudioRecord.getMinBufferSize(rate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
        if (min <= 0) return false;
        // Same sizing as output: 16000 Hz mono gives 1600 * 1 * 4 = 6400 bytes unless the platform
        // minimum is larger.
        int buf = Math.max(min, rate / 10 * channels * 4);
        try {
            record = new AudioRecord.Builder()
                    .setAudioSource(MediaRecorder.AudioSource.DEFAULT)
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(rate)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setChannelMask(channelMask)
                            .build())
                    .setBufferSizeInBytes(buf)
                    .build();
        } catch (Exception e) {
            Log.e(TAG, "AudioRecord", e);
            record = null;
            return false;
        }
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            record = null;
            return false;
        }
        AudioDeviceInfo dev = find(ctx, deviceId, true);
        if (dev == null) {
            Log.w(TAG, "input device " + deviceId + " not found");
            setNote("The USB sound card was not found for input; using the phone's default input.");
        } else if (!record.setPreferredDevice(dev)) {
            Log.w(TAG, "setPreferredDevice input failed for " + deviceId);
            setNote("Android would not select the USB sound card for input; audio may come from the phone mic.");
        }
        // Recording starts and inRun is set before the thread exists, so the loop's first check
        // already sees true.
        record.startRecording();
        inRun = true;
        // The thread reads through this local, so it keeps using the record it was started with
        // even after stopInput clears the field.
        AudioRecord rec = record;
        // ~20 ms chunks, at least 960 frames.
        final int chunkFrames = Math.max(rate / 50, 960);
        final int chunkBytes = chunkFrames * channels * 2;
        inThread = new Thread(() -> {
            byte[] chunk = new byte[chunkBytes];
            while (inRun) {
                // A positive n can be shorter than the buffer, so only n bytes are passed on; the
                // buffer is reused for the next read, so native code must copy it before
                // returning.
                int n = rec.read(chunk, 0, chunk.length);
                if (n > 0) {
                    nativeOnInput(chunk, n);
                } else if (n < 0) {
                    Log.e(TAG, "AudioRecord.read failed: " + n);
                    // The inRun check stops a read failure caused by stopInput tearing the stream
                    // down from being reported as an error.
                    if (inRun) nativeOnInputError(n);
                    return;
                } else {
                    // Nothing read: back off rather than spin.
                    try { Thread.sleep(5); } catch (InterruptedException e) { return; }
                }
            }
        }, "lf-usb-in");
        inThread.start();
        return true;
    }

    public static synchronized void stopInput() {
        // Clearing the flag lets the reader leave its loop. join waits at most 500 ms, after which
        // the record is stopped and released whether or not the thread has finished.
        inRun = false;
        Thread t = inThread;
        inThread = null;
        if (t != null) {
            try { t.join(500); } catch (InterruptedException ignored) {}
        }
        if (record != null) {
            try { record.stop(); } catch (Exception ignored) {}
            try { record.release(); } catch (Exception ignored) {}
            record = null;
        }
    }

    // ---- One-shot note ----

    private static synchronized void setNote(String msg) { note = msg; }

    /**
     * Returns the pending message once and clears it, so later calls give null until another
     * fallback happens; only the latest message is kept.
     */
    public static synchronized String takeNote() {
        String n = note;
        note = null;
        return n;
    }
}
