package org.renrito.app;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** Jobs 9 to 11, through UsbSerialBridge as the native side calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.renrito.app.UsbSerialBridge",
        shadows = {NativeSide.Serial.class, SerialAdapter.class})
public class UsbSerialBridgeTest {
    // The name of the single port on the 1234:5678 adapter that most tests attach.
    private static final String NAME = "USB 1234:5678 port 1";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshAdapter() {
        SerialAdapter.reset();
        NativeSide.Serial.reset();
    }

    @Test
    public void listsEachCdcPortByName() {
        // A two-port adapter, a nameless one-port adapter and a vendor-only device with no CDC
        // ports, so the listing is checked for port counts, missing names and non-CDC devices.
        SerialAdapter.attach(app, "/dev/bus/usb/001/002", 0x0ABC, 0x12, "Adapter", 2, true);
        SerialAdapter.attach(app, "/dev/bus/usb/001/003", 0x1234, 0x5678, null, 1, true);
        SerialAdapter.attach(app, "/dev/bus/usb/001/004", 0x1111, 0x2222, "Printer", 0, true);
        String[] ports = UsbSerialBridge.listPorts(app);
        // Sorted so the comparison does not depend on the order the bridge lists devices in.
        Arrays.sort(ports);
        // Each entry is "name|description". The ids are four-digit upper-case hex (0x12 becomes
        // 0012), the product name comes first when present, and "port n of m" appears only for
        // multi-port adapters. The vendor-only device gives no entry.
        assertArrayEquals(new String[] {
                "USB 0ABC:0012 port 1|Adapter, CdcAcm, port 1 of 2",
                "USB 0ABC:0012 port 2|Adapter, CdcAcm, port 2 of 2",
                "USB 1234:5678 port 1|CdcAcm"}, ports);
    }

    @Test
    public void sessionConfiguresReadsWritesAndCloses() throws Exception {
        SerialAdapter.attach(app, "/dev/bus/usb/001/002", 0x1234, 0x5678, "Adapter", 1, true);
        // A padded, differently cased name still opens, so name matching trims and ignores case;
        // the handle comes back as a decimal string.
        int handle = Integer.parseInt(UsbSerialBridge.open(app, "  usb 1234:5678 PORT 1 ", 115200));
        // 115200 little-endian, 1 stop bit, no parity, 8 data bits; RTS and DTR low.
        assertArrayEquals(new byte[] {0x00, (byte) 0xC2, 0x01, 0x00, 0, 0, 8}, SerialAdapter.lineCoding);
        // The line state value 0 shows both control lines start low.
        assertEquals(0, SerialAdapter.lineState);

        // Bytes sent by the adapter reach the native side tagged with the open handle.
        SerialAdapter.send("hello".getBytes(ISO_8859_1));
        assertEquals(handle + ":hello", NativeSide.Serial.data.poll(5, SECONDS));
        assertTrue(UsbSerialBridge.write(handle, "ping".getBytes(ISO_8859_1)));
        assertEquals("ping", new String(SerialAdapter.takeReceived(), ISO_8859_1));

        // The control-line value carries DTR in bit 0 and RTS in bit 1: RTS on gives 2, adding DTR
        // gives 3, and RTS off leaves DTR alone as 1.
        UsbSerialBridge.setRts(handle, true);
        assertEquals(2, SerialAdapter.lineState);
        UsbSerialBridge.setDtr(handle, true);
        assertEquals(3, SerialAdapter.lineState);
        UsbSerialBridge.setRts(handle, false);
        assertEquals(1, SerialAdapter.lineState);

        // Closing releases every claimed interface, bringing the count back to 0, and the handle
        // then refuses writes.
        UsbSerialBridge.close(handle);
        assertEquals(0, SerialAdapter.claimed);
        assertFalse(UsbSerialBridge.write(handle, "late".getBytes(ISO_8859_1)));
    }

    @Test
    public void lostLinkReachesTheNativeSide() throws Exception {
        SerialAdapter.attach(app, "/dev/bus/usb/001/002", 0x1234, 0x5678, "Adapter", 1, true);
        int handle = Integer.parseInt(UsbSerialBridge.open(app, NAME, 9600));
        // With the adapter unplugged every transfer fails, so the bridge's reader hits a failed
        // read and reports the lost link with the handle.
        SerialAdapter.unplugged = true;
        assertEquals(handle + ":USB serial connection lost (USB read failed)",
                NativeSide.Serial.errors.poll(5, SECONDS));
        UsbSerialBridge.close(handle);
    }

    @Test
    public void mainThreadCallsGoOnWhileAWorkerWaitsForPermission() throws Exception {
        // Permission is not granted, so open must ask and wait for the user's answer.
        UsbDevice device = SerialAdapter.attach(app, "/dev/bus/usb/001/002", 0x1234, 0x5678, "Adapter", 1, false);
        SerialAdapter.echo = true;
        BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        // open runs on a worker because it blocks until the answer is broadcast on the main
        // looper, which this thread delivers.
        new Thread(() -> answers.add(UsbSerialBridge.open(app, NAME, 9600))).start();
        grantOnceAsked(device);
        // The answer is parsed as a handle, so a failure message instead would fail the test here.
        UsbSerialBridge.close(Integer.parseInt(answers.poll(5, SECONDS)));
        // Permission is revoked so that transact has to ask again.
        shadowOf(usb()).revokePermission(device, app.getPackageName());
        new Thread(() -> answers.add(new String(UsbSerialBridge.transact(
                app, NAME, 9600, "AT\r".getBytes(ISO_8859_1), 300), ISO_8859_1))).start();
        grantOnceAsked(device);
        assertEquals("AT\r", answers.poll(5, SECONDS));
    }

    /** Once a worker waits for the user's answer, the main thread, which delivers it, must stay free. */
    private void grantOnceAsked(UsbDevice device) throws InterruptedException {
        // This waits up to about 5 s for a receiver to be registered, the sign that the worker is
        // now waiting for the answer.
        for (int i = 0; i < 500 && shadowOf(app).getRegisteredReceivers().isEmpty(); i++) Thread.sleep(10);
        // A bridge call made while the worker waits must return at once; -1 is no open handle, so
        // the write gives false.
        assertFalse(UsbSerialBridge.write(-1, new byte[] {1}));
        // The grant is recorded in the manager before the broadcast, and idling the main looper
        // then delivers the broadcast to the waiting worker.
        shadowOf(usb()).addOrUpdateUsbDevice(device, true);
        app.sendBroadcast(new Intent("org.renrito.app.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private UsbManager usb() {
        return (UsbManager) app.getSystemService(Context.USB_SERVICE);
    }

    @Test
    public void openFailuresComeBackAsMessages() {
        // With no adapter attached, open returns this message instead of a handle.
        assertEquals("USB serial port \"" + NAME + "\" not found (is the OTG adapter connected?)",
                UsbSerialBridge.open(app, NAME, 9600));
        SerialAdapter.attach(app, "/dev/bus/usb/001/002", 0x1234, 0x5678, "Adapter", 1, false);
        // With the adapter present but permission not given, open returns a permission message
        // rather than a handle.
        assertEquals("USB permission was not given for " + NAME, UsbSerialBridge.open(app, NAME, 9600));
        // transact on a port that does not exist gives an empty array, not null.
        assertEquals(0, UsbSerialBridge.transact(app, "USB 0000:0000 port 1", 9600, new byte[] {1}, 300).length);
    }

    @Test
    public void transactWritesReadsTheAnswerAndCloses() {
        SerialAdapter.attach(app, "/dev/bus/usb/001/002", 0x1234, 0x5678, "Adapter", 1, true);
        SerialAdapter.echo = true;
        // With echo on, transact returns exactly what it sent; the claim count back at 0 shows the
        // port was closed afterwards.
        byte[] answer = UsbSerialBridge.transact(app, NAME, 9600, "AT\r".getBytes(ISO_8859_1), 300);
        assertEquals("AT\r", new String(answer, ISO_8859_1));
        assertEquals(0, SerialAdapter.claimed);
    }
}
