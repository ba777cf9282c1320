/*
 * Keeps one short crash line in a private file for the app to show later. install sets a default
 * uncaught-exception handler that writes an exception summary, then passes the crash on to the
 * previous handler; install also checks the system exit history, and maybeRefresh repeats that
 * check. The history path reads only the newest exit. It writes that exit only when it is a crash,
 * no crash file exists and its timestamp differs from the stored seen one, and it then stores that
 * timestamp. markLatestExitSeen stores the newest timestamp without writing, so that exit is
 * skipped.
 */
package org.renrito.app;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

/**
 * Keeps a short record of the last crash in files/last_crash.txt.
 * Uncaught Java exceptions are written directly; on API 30+ the latest
 * crash exit from ApplicationExitInfo is copied there once.
 *
 * Everything is wrapped in try/catch: a crash handler must never itself
 * crash.
 */
public final class CrashLog {
    public static final String FILE = "last_crash.txt";
    private static final String SEEN = "last_exit_seen.txt";

    /**
     * Stops the handler from being installed twice; later install calls only repeat the exit
     * check.
     */
    private static boolean sInstalled;

    private CrashLog() {}

    private static String formatException(Throwable e) {
        StringBuilder b = new StringBuilder(200);
        b.append("java ").append(e.getClass().getSimpleName());
        if (e.getMessage() != null) {
            String m = e.getMessage().replace('\n', ' ').trim();
            if (m.length() > 80) m = m.substring(0, 80);
            b.append(": ").append(m);
        }
        StackTraceElement[] frames = e.getStackTrace();
        for (int i = 0; i < 3 && frames != null && i < frames.length; i++) {
            b.append(" | ").append(shortFrame(frames[i]));
        }
        if (b.length() > 280) b.setLength(280);
        return b.toString();
    }

    /**
     * Installs the uncaught-exception handler once and records any new
     * crash exit.
     */
    public static void install(Context ctx) {
        if (ctx == null) return;
        final Context app = ctx.getApplicationContext();
        if (!sInstalled) {
            sInstalled = true;
            final Thread.UncaughtExceptionHandler prev =
                    Thread.getDefaultUncaughtExceptionHandler();
            // The handler captures the application context and the previous handler. Any write
            // failure is swallowed so the previous handler still gets the crash; with no previous
            // handler the process exits with status 1.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
                try {
                    writeText(app, formatException(e));
                } catch (Throwable ignored) {
                }
                if (prev != null) {
                    prev.uncaughtException(t, e);
                } else {
                    System.exit(1);
                }
            });
        }
        maybeWriteExitReason(app);
    }

    public static void installFromNative(Context ctx) {
        install(ctx);
    }

    /**
     * Marks the latest recorded exit as already seen so it is not
     * written out later.
     */
    public static void markLatestExitSeen(Context ctx) {
        // Below API 30 there is no exit history, so nothing is marked.
        if (ctx == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return;
            List<ApplicationExitInfo> exits = ApiCompat.historicalExitReasons(am, ctx.getPackageName());
            if (exits == null || exits.isEmpty()) return;
            // Storing the newest timestamp makes the equality check in maybeWriteExitReason skip
            // this exit later.
            writeSeen(ctx, exits.get(0).getTimestamp());
        } catch (Throwable ignored) {}
    }

    public static void maybeRefresh(Context ctx) {
        if (ctx != null) maybeWriteExitReason(ctx.getApplicationContext());
    }

    private static void maybeWriteExitReason(Context ctx) {
        File out = new File(ctx.getFilesDir(), FILE);
        if (out.exists()) return;  // never clobber an earlier capture
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return;
            List<ApplicationExitInfo> exits = ApiCompat.historicalExitReasons(am, ctx.getPackageName());
            if (exits == null || exits.isEmpty()) return;
            ApplicationExitInfo e = exits.get(0);
            int reason = e.getReason();
            // Any other exit reason, such as a normal exit, leaves no record.
            if (reason != ApplicationExitInfo.REASON_CRASH
                    && reason != ApplicationExitInfo.REASON_CRASH_NATIVE) return;
            long stamp = e.getTimestamp();
            // An equal timestamp means this exit was already written or marked seen.
            if (stamp == readSeen(ctx)) return;
            String desc = e.getDescription() == null ? ""
                    : e.getDescription().replace('\n', ' ').trim();
            if (desc.length() > 160) desc = desc.substring(0, 160);
            String kind = reason == ApplicationExitInfo.REASON_CRASH_NATIVE
                    ? "CRASH_NATIVE" : "CRASH";
            // Example: a native crash described as "abort" is written as "exit CRASH_NATIVE
            // abort"; with no description it is just "exit CRASH_NATIVE".
            writeText(ctx, desc.isEmpty() ? ("exit " + kind)
                    : ("exit " + kind + " " + desc));
            // The timestamp is stored only after the text, so a failure while writing the text
            // leaves the exit unseen for a later try.
            writeSeen(ctx, stamp);
        } catch (Throwable ignored) {
        }
    }

    private static long readSeen(Context ctx) {
        File f = new File(ctx.getFilesDir(), SEEN);
        if (!f.exists()) return 0;
        try {
            byte[] b = new byte[32];
            FileInputStream in = new FileInputStream(f);
            int n = in.read(b);
            in.close();
            // A missing, empty or unparsable file reads as 0; 32 bytes hold any decimal long.
            return n > 0 ? Long.parseLong(new String(b, 0, n, "UTF-8").trim()) : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    private static String shortFrame(StackTraceElement e) {
        String cls = e.getClassName();
        int dot = cls.lastIndexOf('.');
        if (dot >= 0) cls = cls.substring(dot + 1);
        // getLineNumber is negative when the line is unknown, and that value appears as-is.
        return cls + "." + e.getMethodName() + ":" + e.getLineNumber();
    }

    private static void writeSeen(Context ctx, long stamp) {
        try {
            FileOutputStream o = new FileOutputStream(new File(ctx.getFilesDir(), SEEN));
            o.write(Long.toString(stamp).getBytes("UTF-8"));
            // sync forces the bytes to storage before close.
            o.getFD().sync();
            o.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Replaces any earlier content. The sync matters on the crash path, where the process may end
     * right after the handler returns; the second close in finally covers a write that throws.
     */
    private static void writeText(Context ctx, String text) throws IOException {
        File out = new File(ctx.getFilesDir(), FILE);
        FileOutputStream o = new FileOutputStream(out);
        try {
            OutputStreamWriter w = new OutputStreamWriter(o, "UTF-8");
            w.write(text);
            w.flush();
            o.getFD().sync();
            w.close();
        } finally {
            try {
                o.close();
            } catch (Exception ignored) {
            }
        }
    }

}
