/*
 * Checks CrashLog through the app's real start and through direct calls. The uncaught-exception
 * handler writes one short line to CrashLog.FILE in the files directory and then passes the crash
 * on to the handler it replaced. maybeRefresh and installFromNative copy the newest crash exit
 * from ActivityManager's history. crashLine reads the file back, and addExit feeds exits to
 * Robolectric's ActivityManager shadow. Non-crash exits and exits marked as seen are expected to
 * write nothing, and a new crash exit must not replace an existing file.
 */
package org.renrito.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Jobs 1 to 3: the app start installs CrashLog, the crash line, the exit history. */
@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** CrashLog installs its handler once per class loader: the next test's app start installs it anew. */
    @After
    public void forgetInstall() {
        ReflectionHelpers.setStaticField(CrashLog.class, "sInstalled", false);
    }

    private File crashFile() {
        return new File(app.getFilesDir(), CrashLog.FILE);
    }

    private String crashLine() throws Exception {
        // This returns null when there is no file, so a test can tell "nothing written" from an
        // empty line.
        return crashFile().exists()
                ? new String(Files.readAllBytes(crashFile().toPath()), StandardCharsets.UTF_8) : null;
    }

    private void addExit(int reason, String description, long timestamp) {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                .setReason(reason).setDescription(description).setTimestamp(timestamp).build());
    }

    @Test
    public void appStartInstallsTheCrashHandler() throws Exception {
        // Robolectric starts the manifest's application class. The handler call below then shows
        // that this start installed CrashLog.
        assertTrue(app instanceof LfApplication);
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        // The line begins with "java", the exception's simple class name and its message, with
        // each frame after a " | " separator.
        assertTrue(crashLine().startsWith("java IllegalStateException: boom | "));
    }

    @Test
    public void crashLineIsShortAndTheCrashGoesOn() throws Exception {
        Throwable[] handedOn = new Throwable[1];
        // A recording handler is set first, then the install flag is cleared and install is called
        // again, so CrashLog wraps this handler; handedOn shows the crash was passed on.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
        ReflectionHelpers.setStaticField(CrashLog.class, "sInstalled", false);
        CrashLog.install(app);
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

        String x77 = "x".repeat(77);
        // Trimming drops the leading space and the newline becomes a space, giving "a b" plus 77
        // x's, exactly 80 characters; the expected line then shows "TOO LONG" cut off there.
        Exception e = new IllegalArgumentException(" a\nb" + x77 + "TOO LONG");
        // Four frames are given but only three appear. Each frame shows as the simple class name,
        // method and line number, so com.example.One becomes One.first:1 and a -1 line is kept as
        // it is.
        e.setStackTrace(new StackTraceElement[] {
                new StackTraceElement("com.example.One", "first", "One.java", 1),
                new StackTraceElement("Two", "second", null, -1),
                new StackTraceElement("com.example.Three", "third", "Three.java", 3),
                new StackTraceElement("com.example.Four", "fourth", "Four.java", 4)});
        handler.uncaughtException(Thread.currentThread(), e);
        assertEquals("java IllegalArgumentException: a b" + x77
                + " | One.first:1 | Two.second:-1 | Three.third:3", crashLine());
        assertSame(e, handedOn[0]);

        String longName = "m".repeat(100);
        // With no message there is no colon after the class name. The three 100-character method
        // names push the line past 280 characters, where it is cut exactly.
        Exception quiet = new RuntimeException();
        quiet.setStackTrace(new StackTraceElement[] {
                new StackTraceElement("A", longName, null, 1),
                new StackTraceElement("B", longName, null, 2),
                new StackTraceElement("C", longName, null, 3)});
        handler.uncaughtException(Thread.currentThread(), quiet);
        String full = "java RuntimeException | A." + longName + ":1 | B." + longName + ":2 | C." + longName + ":3";
        assertEquals(full.substring(0, 280), crashLine());
    }

    @Test
    public void newestCrashExitIsCopiedOnce() throws Exception {
        // The newline becomes a space, and the text after "exit CRASH_NATIVE " is cut to 160
        // characters.
        String desc = "signal 6\n" + "d".repeat(200);
        addExit(ApplicationExitInfo.REASON_CRASH_NATIVE, desc, 1000);
        CrashLog.maybeRefresh(app);
        assertEquals("exit CRASH_NATIVE " + ("signal 6 " + "d".repeat(200)).substring(0, 160), crashLine());

        // The same exit is not written again once seen.
        crashFile().delete();
        // The exit at 1000 was seen by the first refresh, so nothing recreates the deleted file.
        CrashLog.maybeRefresh(app);
        assertFalse(crashFile().exists());

        // A null description gives just "exit CRASH" with no trailing space, and installFromNative
        // also copies the newest crash exit.
        addExit(ApplicationExitInfo.REASON_CRASH, null, 2000);
        CrashLog.installFromNative(app);
        assertEquals("exit CRASH", crashLine());
    }

    @Test
    public void otherExitsSeenExitsAndAnEarlierFileAreLeftAlone() throws Exception {
        // EXIT_SELF is not a crash, so the refresh writes nothing.
        addExit(ApplicationExitInfo.REASON_EXIT_SELF, "bye", 1000);
        CrashLog.maybeRefresh(app);
        assertFalse(crashFile().exists());

        addExit(ApplicationExitInfo.REASON_CRASH, "seen", 2000);
        // Marking the crash at 2000 as seen without a refresh means the refresh that follows finds
        // nothing new.
        CrashLog.markLatestExitSeen(app);
        CrashLog.maybeRefresh(app);
        assertFalse(crashFile().exists());

        // The file written before the new crash at 3000 is kept as "earlier", so an existing line
        // is not replaced by a newer exit.
        Files.write(crashFile().toPath(), "earlier".getBytes(StandardCharsets.UTF_8));
        addExit(ApplicationExitInfo.REASON_CRASH, "new", 3000);
        CrashLog.maybeRefresh(app);
        assertEquals("earlier", crashLine());
    }
}
