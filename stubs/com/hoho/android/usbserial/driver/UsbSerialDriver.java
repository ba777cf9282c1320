/*
 * Replacement for the USB-serial driver library's driver type (the library is served by no
 * registry here): own code with only the members UsbSerialBridge calls. A driver stands for one
 * attached device and its serial ports.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbSerialDriver {
    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
