/*
 * Replacement for the USB-serial driver library's port type (the library is served by no registry
 * here): own code with only the members UsbSerialBridge calls.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.IOException;

public interface UsbSerialPort {
    int PARITY_NONE = 0;

    UsbSerialDriver getDriver();

    /** Claims the port's interfaces on an opened device connection. */
    void open(UsbDeviceConnection connection) throws IOException;

    /** stopBits is 1 or 2; parity is one of the PARITY_ values. */
    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    void setRTS(boolean value) throws IOException;

    void setDTR(boolean value) throws IOException;

    void write(byte[] src, int timeoutMs) throws IOException;

    /** Returns the number of bytes read, 0 when none came within the timeout. */
    int read(byte[] dest, int timeoutMs) throws IOException;

    UsbEndpoint getReadEndpoint();

    /** Releases the interfaces and closes the connection. */
    void close() throws IOException;
}
