/*
 * Static forwarding wrappers that gather the newer framework calls in one class. Each one passes
 * its arguments straight through with no level check of its own.
 */
package org.renrito.app;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.List;

/** Wrappers for framework calls that need a newer API level; callers
 *  check the SDK level before using them. */
public abstract class ApiCompat {

    public static void clearWindowInsetsAnimationCallback(View v) {
        v.setWindowInsetsAnimationCallback(null);
    }

    public static void decorNoFitSystemWindows(Window w) {
        w.setDecorFitsSystemWindows(false);
    }

    public static void decorFitSystemWindows(Window w) {
        w.setDecorFitsSystemWindows(true);
    }

    /**
     * The int is the appearance value and the constant is the mask. Passing
     * APPEARANCE_LIGHT_STATUS_BARS turns on dark status icons, 0 turns them off, and other
     * appearance bits stay as they are.
     */
    public static void setSystemBarsLightStatus(WindowInsetsController c, int appearance) {
        c.setSystemBarsAppearance(appearance, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    public static void setSystemBarsLightNavigation(WindowInsetsController c, int appearance) {
        c.setSystemBarsAppearance(appearance,
                WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }

    public static AccessibilityEvent newAccessibilityEvent(int type) {
        return new AccessibilityEvent(type);
    }

    public static AccessibilityNodeInfo.CollectionInfo newCollectionInfo(
            int rows, int columns, boolean hierarchical) {
        return new AccessibilityNodeInfo.CollectionInfo(rows, columns, hierarchical);
    }

    public static AccessibilityNodeInfo newAccessibilityNodeInfo() {
        return new AccessibilityNodeInfo();
    }

    public static AccessibilityNodeInfo newAccessibilityNodeInfo(View host) {
        return new AccessibilityNodeInfo(host);
    }

    /** The most recent exit record for the package, at most one entry. */
    public static List<ApplicationExitInfo> historicalExitReasons(
            ActivityManager am, String packageName) {
        // pid 0 covers every process of the package, and maxNum 1 limits the list to the newest
        // record, which CrashLog reads as entry 0.
        return am.getHistoricalProcessExitReasons(packageName, 0, 1);
    }
}
