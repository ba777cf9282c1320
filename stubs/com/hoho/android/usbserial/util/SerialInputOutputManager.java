/*
 * Replacement for the USB-serial driver library's reader loop (the library is served by no
 * registry here): own code with only the members UsbSerialBridge calls. start runs a thread that
 * reads the port in a loop and hands each non-empty read to the listener as a copy; a read that
 * fails while running ends the loop through onRunError; stop ends the loop quietly.
 */
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.util.Arrays;

public class SerialInputOutputManager implements Runnable {
    /** Short enough that stop is seen soon after it is called. */
    private static final int READ_TIMEOUT_MS = 100;

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort port;
    private volatile Listener listener;
    private volatile boolean running;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void start() {
        running = true;
        new Thread(this, "SerialInputOutputManager").start();
    }

    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        byte[] buf = new byte[Math.max(64, port.getReadEndpoint().getMaxPacketSize())];
        try {
            while (running) {
                int n = port.read(buf, READ_TIMEOUT_MS);
                Listener l = listener;
                if (n > 0 && l != null) l.onNewData(Arrays.copyOf(buf, n));
            }
        } catch (Exception e) {
            Listener l = listener;
            if (running && l != null) l.onRunError(e);
        } finally {
            running = false;
        }
    }
}
