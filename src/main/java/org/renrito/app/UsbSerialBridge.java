/*
 * Bridges USB-serial adapters attached over OTG to native code through static methods and a handle
 * table. Each call enumerates drivers afresh through UsbSerialProber, and a port is matched by a
 * name built from vendor id, product id and port index. openPort does the shared resolve,
 * permission, open and configure steps. open then wraps the port in a SerialInputOutputManager
 * whose listener forwards bytes and errors to the native callbacks, keyed by an integer handle in
 * sOpen. transact instead opens, writes, reads for a fixed window and closes within one call. The
 * class lock guards sOpen and sNext.
 */
package org.renrito.app;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * USB-serial ports (an adapter attached over USB OTG) for the Android platform
 * layer. A port is picked by its NAME.
 * Lifecycle:
 *
 *   1. listPorts  — every USB-serial port attached to the device.
 *   2. open       — select a port by name + baud; the OS asks the user to
 *                    grant USB permission the first time; returns a handle.
 *   3. write      — send bytes to the port.
 *   4. close      — tear down.
 *
 * Reads are asynchronous: SerialInputOutputManager's listener thread calls
 * the native nativeOnData(handle, bytes).
 */
public class UsbSerialBridge {

  private static final String TAG = "RenriToUsb";
  /**
   * The permission broadcast uses this action, and the receiver in ensurePermission filters on it.
   */
  private static final String ACTION_PERMISSION = "org.renrito.app.USB_PERMISSION";

  /** Called by the listener thread when the port delivers bytes. */
  public static native void nativeOnData(int handle, byte[] data);
  /** Loop died (cable yanked). */
  public static native void nativeOnError(int handle, String message);

  /**
   * Per-handle state, created only by open and dropped by close.
   */
  public static class Open {
    UsbSerialPort port;
    SerialInputOutputManager io;
    Thread thread;

    private Open() {}
  }

  /**
   * Open ports by handle, read and changed only under the UsbSerialBridge.class lock; handles
   * start at 1 and are never reused.
   */
  private static final HashMap<Integer, Open> sOpen = new HashMap<Integer, Open>();
  private static int sNext = 1;

  // ── Helpers ─────────────────────────────────────────────────────────────────
  private static List<UsbSerialDriver> drivers(Context ctx) {
    UsbManager um = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
    // With no USB service there is nothing to probe, so callers see no ports rather than a null.
    if (um == null)
      return new ArrayList<UsbSerialDriver>();
    return UsbSerialProber.getDefaultProber().findAllDrivers(um);
  }

  // Bare port name — unique per attached device+port ("USB 0403:6001 port 1").
  private static String nameOf(UsbSerialDriver driver, int portNum) {
    UsbDevice dev = driver.getDevice();
    // Example: vendor 0x0ABC, product 0x0012, index 1 gives "USB 0ABC:0012 port 2"; hex is
    // upper-case and zero-padded to four digits, and the index is shown 1-based.
    return String.format(Locale.US, "USB %04X:%04X port %d",
        dev.getVendorId(), dev.getProductId(), portNum + 1);
  }

  /** Human description for the port (product name + adapter type, plus the
   *  port number on multi-port adapters). */
  private static String describe(UsbSerialDriver driver, int portNum) {
    UsbDevice dev = driver.getDevice();
    String product = null;
    try {
      // Any exception while reading the product name is swallowed, and the name is then left out.
      product = dev.getProductName();
    } catch (Exception ignored) {
    }
    // A driver class named XyzSerialDriver yields "Xyz"; with product "Adapter" and two ports,
    // index 1 gives "Adapter, Xyz, port 2 of 2".
    String adapter = driver.getClass().getSimpleName().replace("SerialDriver", "");
    StringBuilder sb = new StringBuilder();
    if (product != null && !product.isEmpty())
      sb.append(product).append(", ");
    sb.append(adapter);
    if (driver.getPorts().size() > 1)
      sb.append(", port ").append(portNum + 1).append(" of ")
          .append(driver.getPorts().size());
    return sb.toString();
  }

  private static UsbSerialPort find(Context ctx, String name) {
    for (UsbSerialDriver d : drivers(ctx)) {
      List<UsbSerialPort> ports = d.getPorts();
      for (int i = 0; i < ports.size(); i++)
        if (nameOf(d, i).equalsIgnoreCase(name.trim()))
          return ports.get(i);
    }
    return null;
  }

  private static boolean ensurePermission(Context ctx, UsbDevice dev) {
    UsbManager um = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
    if (um.hasPermission(dev))
      return true;
    // On the main thread, waiting for the dialog would block the very looper that delivers the
    // answer, so this only requests and reports false; the caller can retry once the user has
    // answered.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      requestOnly(ctx, um, dev);
      return false; // can't block the main thread; only show the OS dialog
    }
    final CountDownLatch latch = new CountDownLatch(1);
    final boolean[] granted = { false };
    // The result arrives as a broadcast; the array lets the anonymous receiver hand the flag back
    // to this method.
    final BroadcastReceiver r = new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        if (ACTION_PERMISSION.equals(intent.getAction())) {
          granted[0] = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
          latch.countDown();
        }
      }
    };
    IntentFilter f = new IntentFilter(ACTION_PERMISSION);
    // API 33+ requires an export flag for runtime receivers; running onReceive on the main looper
    // keeps it off this blocked worker thread.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      ctx.registerReceiver(r, f, null, new Handler(Looper.getMainLooper()), Context.RECEIVER_NOT_EXPORTED);
    else
      ctx.registerReceiver(r, f, null, new Handler(Looper.getMainLooper()));
    try {
      // The receiver is registered before the request so a quick answer is not missed.
      requestOnly(ctx, um, dev);
      // Waits at most 60 seconds; on timeout or interrupt granted stays false.
      latch.await(60, TimeUnit.SECONDS);
    } catch (InterruptedException ignored) {
    } finally {
      try {
        ctx.unregisterReceiver(r);
      } catch (Exception ignored) {
      }
    }
    // Re-checks permission so an answer that arrived after the wait, or without the extra, still
    // counts.
    return granted[0] || um.hasPermission(dev);
  }

  private static void requestOnly(Context ctx, UsbManager um, UsbDevice dev) {
    // On API 31+ the PendingIntent must be mutable so the system can add EXTRA_PERMISSION_GRANTED
    // to it; setPackage keeps the broadcast inside this app.
    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
    Intent i = new Intent(ACTION_PERMISSION);
    i.setPackage(ctx.getPackageName());
    um.requestPermission(dev, PendingIntent.getBroadcast(ctx, 0, i, flags));
  }

  // ── Public API ──────────────────────────────────────────────────────────────

  /**
   * Enumerate USB-serial ports as "name|description" entries. Port NAME like
   * "USB 0403:6001 port 1".
   */
  public static String[] listPorts(Context ctx) {
    ArrayList<String> out = new ArrayList<String>();
    try {
      for (UsbSerialDriver d : drivers(ctx)) {
        int n = d.getPorts().size();
        for (int i = 0; i < n; i++)
          out.add(nameOf(d, i) + "|" + describe(d, i));
      }
    } catch (Exception e) {
      // Entries added before a failure are kept, so a partial list can be returned.
      Log.w(TAG, "listPorts", e);
    }
    return out.toArray(new String[0]);
  }

  /** Grant permission, open the port at the given baud. Returns the handle as
   *  a string, or an error message. */
  public static String open(Context ctx, String name, int baud) {
    StringBuilder err = new StringBuilder();
    UsbSerialPort port;
    try {
      // Any exception, such as a null name, becomes a message; callers tell success from failure
      // by whether the result parses as an integer.
      port = openPort(ctx, name, baud, err);
    } catch (Exception e) {
      return "USB serial error: " + e;
    }
    if (port == null)
      return err.toString();

    // Runs under the class lock, so concurrent opens never get the same handle; the permission
    // wait above runs outside it, so main-thread calls are not held up meanwhile.
    final int handle;
    synchronized (UsbSerialBridge.class) {
      handle = sNext++;
    }
    Open o = new Open();
    o.port = port;
    o.io = new SerialInputOutputManager(port, new SerialInputOutputManager.Listener() {
      @Override
      public void onNewData(byte[] data) {
        nativeOnData(handle, data);
      }

      @Override
      public void onRunError(Exception e) {
        nativeOnError(handle, "USB serial connection lost (" + e.getMessage() + ")");
      }
    });
    o.io.start();
    synchronized (UsbSerialBridge.class) {
      sOpen.put(handle, o);
    }
    return Integer.toString(handle);
  }

  /** Resolve+permission+open+configure a port by name. On failure err
   *  carries a human message and null returns. */
  private static UsbSerialPort openPort(
      Context ctx, String name, int baud, StringBuilder err) {
    UsbSerialPort port = find(ctx, name);
    if (port == null) {
      err.append("USB serial port \"").append(name).append("\" not found (is the OTG adapter connected?)");
      return null;
    }
    UsbManager um = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
    UsbDevice dev = port.getDriver().getDevice();
    if (!ensurePermission(ctx, dev)) {
      err.append("USB permission was not given for ").append(name);
      return null;
    }
    // Permission must already be held before openDevice can succeed.
    UsbDeviceConnection conn = um.openDevice(dev);
    if (conn == null) {
      err.append("cannot open USB device ").append(name);
      return null;
    }
    try {
      port.open(conn);
      // Always 8 data bits, 1 stop bit, no parity; only the baud rate varies.
      port.setParameters(baud, 8, 1, UsbSerialPort.PARITY_NONE);
    } catch (Exception e) {
      try {
        // Releases whatever port.open acquired, so a failed configure leaves no half-open port.
        port.close();
      } catch (Exception ig) {
      }
      err.append("cannot open ").append(name).append(": ").append(e.getMessage());
      return null;
    }
    try {
      // RTS and DTR are driven low after opening; errors here are swallowed and the port is still
      // returned.
      port.setRTS(false);
    } catch (Exception ig) {
    }
    try {
      port.setDTR(false);
    } catch (Exception ig) {
    }
    return port;
  }

  /**
   * One-shot transact: grant + open the port by NAME at {@code baud}, optionally
   * write {@code out} (may be empty for read-only), read whatever the far side
   * emits for up to {@code readMs}, then close. Synchronous — call from a worker
   * thread, NOT the UI thread.
   * Returns the bytes read (empty on error; details go to logcat).
   */
  public static byte[] transact(Context ctx, String name, int baud,
                                byte[] out, int readMs) {
    StringBuilder err = new StringBuilder();
    UsbSerialPort port = null;
    try {
      port = openPort(ctx, name, baud, err);
      if (port == null) return new byte[0];
      if (out != null && out.length > 0) port.write(out, 500);
      ByteArrayOutputStream resp = new ByteArrayOutputStream();
      // The buffer is at least 64 bytes, or the read endpoint's max packet size if larger: 512
      // gives 512, 32 gives 64.
      byte[] buf = new byte[Math.max(64, port.getReadEndpoint() != null
          ? port.getReadEndpoint().getMaxPacketSize() : 64)];
      long deadline = System.currentTimeMillis() + readMs;
      // A readMs of zero or less skips reading entirely; since each read may block up to 100 ms,
      // the window can overrun by about that much.
      while (System.currentTimeMillis() < deadline) {
        // 100ms read timeout slices; loop until the read window elapses.
        int n = port.read(buf, 100);
        if (n > 0) resp.write(buf, 0, n);
      }
      return resp.toByteArray();
    } catch (Exception e) {
      Log.w(TAG, "transact " + name, e);
      return new byte[0];
    } finally {
      // Always closes the port, even after a failure, so a one-shot never leaves it open.
      try { if (port != null) port.close(); } catch (Exception ig) {}
    }
  }

  /** Send bytes (caller appends its own terminator). */
  public static boolean write(int handle, byte[] data) {
    Open o;
    // Only the lookup holds the lock; the write of up to 500 ms runs outside it, so it does not
    // hold up open or close.
    synchronized (UsbSerialBridge.class) {
      o = sOpen.get(handle);
    }
    // An unknown or closed handle returns false without logging.
    if (o == null)
      return false;
    try {
      o.port.write(data, 500);
      return true;
    } catch (IOException e) {
      Log.w(TAG, "write", e);
      return false;
    }
  }

  public static void setRts(int handle, boolean high) {
    Open o;
    synchronized (UsbSerialBridge.class) {
      o = sOpen.get(handle);
    }
    // Unknown handles are ignored, as in setDtr.
    if (o == null)
      return;
    try {
      o.port.setRTS(high);
    } catch (Exception e) {
      Log.w(TAG, "rts", e);
    }
  }

  public static void setDtr(int handle, boolean high) {
    Open o;
    synchronized (UsbSerialBridge.class) {
      o = sOpen.get(handle);
    }
    if (o == null)
      return;
    try {
      o.port.setDTR(high);
    } catch (Exception e) {
      Log.w(TAG, "dtr", e);
    }
  }

  public static synchronized void close(int handle) {
    // Removing first makes later write/setRts/setDtr calls see no entry; closing an unknown or
    // already closed handle does nothing.
    Open o = sOpen.remove(handle);
    if (o == null)
      return;
    try {
      // The listener is cleared before stopping, so the stopping loop has no listener to report
      // into, and each step's failure is swallowed so the port close still runs.
      o.io.setListener(null);
    } catch (Exception ig) {
    }
    try {
      o.io.stop();
    } catch (Exception ig) {
    }
    try {
      o.port.close();
    } catch (Exception ig) {
    }
  }
}
