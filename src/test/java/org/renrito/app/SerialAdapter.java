package org.renrito.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Test-side stand-in for a CDC ACM serial adapter: attach builds the USB device and hands it to
 * Robolectric's UsbManager; the shadow of UsbDeviceConnection plays the adapter's side of the
 * control and bulk transfers (Robolectric's own shadow sends every bulk transfer out). One adapter
 * is talked to at a time.
 */
@Implements(UsbDeviceConnection.class)
public class SerialAdapter {
    /** The last SET_LINE_CODING data and SET_CONTROL_LINE_STATE value (-1 before any). */
    public static volatile byte[] lineCoding;
    public static volatile int lineState = -1;
    /** Interfaces claimed and not yet released. */
    public static volatile int claimed;
    /** What the adapter answers is what it received. */
    public static volatile boolean echo;
    /** Every transfer fails at once, as when the cable is pulled. */
    public static volatile boolean unplugged;
    private static final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private static final ByteArrayOutputStream toHost = new ByteArrayOutputStream();
    /** This connection was closed: a read still waiting when it was takes nothing. */
    private volatile boolean closed;

    /**
     * Attaches a device with {@code ports} CDC ports, each a communication and a data interface;
     * with 0 ports it has only a vendor-specific interface with bulk endpoints.
     */
    public static UsbDevice attach(Context ctx, String path, int vendor, int product,
            String productName, int ports, boolean granted) {
        List<UsbInterface> ifaces = new ArrayList<>();
        for (int p = 0; p < Math.max(ports, 1); p++) {
            if (ports > 0) ifaces.add(new UsbInterface(2 * p, 0, null, UsbConstants.USB_CLASS_COMM, 2, 1));
            UsbInterface data = new UsbInterface(2 * p + 1, 0, null,
                    ports > 0 ? UsbConstants.USB_CLASS_CDC_DATA : UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
            data.setEndpoints(new UsbEndpoint[] {
                    new UsbEndpoint(UsbConstants.USB_DIR_IN | (p + 1), UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                    new UsbEndpoint(p + 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
            ifaces.add(data);
        }
        UsbConfiguration config = new UsbConfiguration(1, null, 0, 50);
        config.setInterfaces(ifaces.toArray(new UsbInterface[0]));
        UsbDevice device = new UsbDevice.Builder(path, vendor, product, 2, 0, 0, "maker", productName,
                "1.0", new UsbConfiguration[] {config}, "serial", false, false, false, false, false)
                .build(new android.hardware.usb.IUsbSerialReader.Default());
        shadowOf((UsbManager) ctx.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, granted);
        return device;
    }

    /** Bytes the adapter sends to the host. */
    public static void send(byte[] bytes) {
        synchronized (toHost) {
            toHost.write(bytes, 0, bytes.length);
            toHost.notifyAll();
        }
    }

    /** Takes what the host has written so far. */
    public static byte[] takeReceived() {
        synchronized (received) {
            byte[] b = received.toByteArray();
            received.reset();
            return b;
        }
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        claimed++;
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        claimed--;
        return true;
    }

    @Implementation
    protected void close() {
        closed = true;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index,
            byte[] buffer, int length, int timeout) {
        if (unplugged) return -1;
        if (request == 0x20) lineCoding = buffer.clone();
        if (request == 0x22) lineState = value;
        return length;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout)
            throws InterruptedException {
        if (unplugged) return -1;
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            synchronized (received) {
                received.write(buffer, offset, length);
            }
            if (echo) send(java.util.Arrays.copyOfRange(buffer, offset, offset + length));
            return length;
        }
        synchronized (toHost) {
            if (toHost.size() == 0) toHost.wait(20);
            if (closed) return -1;
            if (toHost.size() == 0) {
                // Nothing came: the read times out, and Robolectric's clock moves on by its length.
                SystemClock.sleep(timeout);
                return -1;
            }
            byte[] all = toHost.toByteArray();
            int n = Math.min(length, all.length);
            System.arraycopy(all, 0, buffer, offset, n);
            toHost.reset();
            toHost.write(all, n, all.length - n);
            return n;
        }
    }

    public static void reset() {
        lineCoding = null;
        lineState = -1;
        claimed = 0;
        echo = false;
        unplugged = false;
        takeReceived();
        synchronized (toHost) {
            toHost.reset();
        }
    }
}
