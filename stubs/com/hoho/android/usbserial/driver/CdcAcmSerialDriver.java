/*
 * Replacement for the USB-serial driver library's CDC ACM driver (the library is served by no
 * registry here): own code over Android's USB host API. Each CDC data interface (class 0x0A) with
 * a bulk IN and a bulk OUT endpoint is one port; a communication interface (class 0x02) just
 * before it is the port's control interface and receives the CDC class requests.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CdcAcmSerialDriver implements UsbSerialDriver {
    private static final int REQUEST_TYPE_CLASS_OUT = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int CONTROL_TIMEOUT_MS = 5000;

    private final UsbDevice device;
    private final List<UsbSerialPort> ports = new ArrayList<>();

    public CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface data = device.getInterface(i);
            if (data.getInterfaceClass() != UsbConstants.USB_CLASS_CDC_DATA) continue;
            UsbEndpoint in = null, out = null;
            for (int e = 0; e < data.getEndpointCount(); e++) {
                UsbEndpoint ep = data.getEndpoint(e);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) in = ep;
                else out = ep;
            }
            if (in == null || out == null) continue;
            UsbInterface control = i > 0
                    && device.getInterface(i - 1).getInterfaceClass() == UsbConstants.USB_CLASS_COMM
                    ? device.getInterface(i - 1) : null;
            ports.add(new Port(control, data, in, out));
        }
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return ports;
    }

    private class Port implements UsbSerialPort {
        private final UsbInterface control;
        private final UsbInterface data;
        private final UsbEndpoint readEndpoint;
        private final UsbEndpoint writeEndpoint;
        private volatile UsbDeviceConnection connection;
        private boolean rts;
        private boolean dtr;

        Port(UsbInterface control, UsbInterface data, UsbEndpoint in, UsbEndpoint out) {
            this.control = control;
            this.data = data;
            this.readEndpoint = in;
            this.writeEndpoint = out;
        }

        @Override
        public UsbSerialDriver getDriver() {
            return CdcAcmSerialDriver.this;
        }

        @Override
        public UsbEndpoint getReadEndpoint() {
            return readEndpoint;
        }

        @Override
        public void open(UsbDeviceConnection c) throws IOException {
            // Kept before claiming, so that close releases the connection after a failed claim.
            connection = c;
            if ((control != null && !c.claimInterface(control, true)) || !c.claimInterface(data, true))
                throw new IOException("cannot claim the USB interfaces");
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity)
                throws IOException {
            // CDC line coding: rate (little-endian), stop bits (0 = 1, 2 = 2), parity, data bits.
            byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                    (byte) (baudRate >> 24), (byte) (stopBits == 2 ? 2 : 0), (byte) parity,
                    (byte) dataBits};
            request(SET_LINE_CODING, 0, coding);
        }

        @Override
        public void setRTS(boolean value) throws IOException {
            rts = value;
            sendLineState();
        }

        @Override
        public void setDTR(boolean value) throws IOException {
            dtr = value;
            sendLineState();
        }

        /** SET_CONTROL_LINE_STATE keeps both lines: bit 1 is RTS, bit 0 is DTR. */
        private void sendLineState() throws IOException {
            request(SET_CONTROL_LINE_STATE, (rts ? 2 : 0) | (dtr ? 1 : 0), null);
        }

        private void request(int request, int value, byte[] buf) throws IOException {
            int length = buf == null ? 0 : buf.length;
            int index = (control != null ? control : data).getId();
            if (connection().controlTransfer(REQUEST_TYPE_CLASS_OUT, request, value, index, buf,
                    length, CONTROL_TIMEOUT_MS) < length)
                throw new IOException("USB control request 0x" + Integer.toHexString(request) + " failed");
        }

        @Override
        public void write(byte[] src, int timeoutMs) throws IOException {
            for (int off = 0; off < src.length; ) {
                int n = connection().bulkTransfer(writeEndpoint, src, off, src.length - off, timeoutMs);
                if (n <= 0)
                    throw new IOException("USB write failed after " + off + " of " + src.length + " bytes");
                off += n;
            }
        }

        @Override
        public int read(byte[] dest, int timeoutMs) throws IOException {
            long start = SystemClock.elapsedRealtime();
            int n = connection().bulkTransfer(readEndpoint, dest, 0, dest.length, timeoutMs);
            if (n >= 0) return n;
            // bulkTransfer gives -1 both when the time is up and when the link is gone; only the
            // latter comes back early (a timeout of 0 waits for ever).
            if (timeoutMs == 0 || SystemClock.elapsedRealtime() - start < timeoutMs)
                throw new IOException("USB read failed");
            return 0;
        }

        @Override
        public void close() throws IOException {
            UsbDeviceConnection c = connection();
            connection = null;
            if (control != null) c.releaseInterface(control);
            c.releaseInterface(data);
            c.close();
        }

        private UsbDeviceConnection connection() throws IOException {
            UsbDeviceConnection c = connection;
            if (c == null) throw new IOException("port is not open");
            return c;
        }
    }
}
