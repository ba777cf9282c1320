/*
 * Checks ApiCompat's window and accessibility helpers on a Robolectric-built activity, reading
 * every effect back through the platform's own getters rather than through ApiCompat. The window
 * test flips decor fitting both ways, sets and clears each light-bar flag on its own, and removes
 * an insets animation callback. The accessibility test checks the event, collection-info and node
 * factories. After each test, a teardown clears CrashLog's static install flag.
 */
package org.renrito.app;

import static android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
import static android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsAnimation;
import android.view.WindowInsetsController;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 12 and 13: the window and accessibility wrappers on a real activity's window and views. */
@RunWith(RobolectricTestRunner.class)
public class ApiCompatTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets a fresh activity, window
     * and decor view.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /** Shares CrashLogTest's sandbox: its app start must install CrashLog anew. */
    @After
    public void forgetInstall() {
        ReflectionHelpers.setStaticField(CrashLog.class, "sInstalled", false);
    }

    @Test
    public void windowWrappers() {
        Window w = activity.getWindow();
        // Turning fitting off and then on checks both directions: a helper that ignored its call
        // would fail one of the two asserts.
        ApiCompat.decorNoFitSystemWindows(w);
        assertFalse(w.decorFitsSystemWindows());
        ApiCompat.decorFitSystemWindows(w);
        assertTrue(w.decorFitsSystemWindows());

        WindowInsetsController c = w.getInsetsController();
        ApiCompat.setSystemBarsLightStatus(c, APPEARANCE_LIGHT_STATUS_BARS);
        ApiCompat.setSystemBarsLightNavigation(c, APPEARANCE_LIGHT_NAVIGATION_BARS);
        // The two masks are combined so the asserts look only at the light-bar bits and ignore any
        // other appearance bits the controller holds.
        int both = APPEARANCE_LIGHT_STATUS_BARS | APPEARANCE_LIGHT_NAVIGATION_BARS;
        assertEquals(both, c.getSystemBarsAppearance() & both);
        // Clearing only the status flag must leave the navigation flag set. The masked value goes
        // from both bits to just APPEARANCE_LIGHT_NAVIGATION_BARS, which shows the helper changes
        // one bit, not the whole appearance.
        ApiCompat.setSystemBarsLightStatus(c, 0);
        assertEquals(APPEARANCE_LIGHT_NAVIGATION_BARS, c.getSystemBarsAppearance() & both);
        // The roles are reversed here (status back on, navigation off), so each helper is checked
        // for clearing its own bit.
        ApiCompat.setSystemBarsLightStatus(c, APPEARANCE_LIGHT_STATUS_BARS);
        ApiCompat.setSystemBarsLightNavigation(c, 0);
        assertEquals(APPEARANCE_LIGHT_STATUS_BARS, c.getSystemBarsAppearance() & both);

        View v = w.getDecorView();
        // A real callback is installed first so the clear below has something to remove; the stop
        // dispatch mode and the pass-through onProgress only satisfy the abstract class.
        v.setWindowInsetsAnimationCallback(
                new WindowInsetsAnimation.Callback(WindowInsetsAnimation.Callback.DISPATCH_MODE_STOP) {
                    @Override
                    public android.view.WindowInsets onProgress(android.view.WindowInsets insets,
                            java.util.List<WindowInsetsAnimation> running) {
                        return insets;
                    }
                });
        ApiCompat.clearWindowInsetsAnimationCallback(v);
        assertFalse(v.hasWindowInsetsAnimationCallback());
    }

    @Test
    public void accessibilityFactories() {
        assertEquals(AccessibilityEvent.TYPE_VIEW_CLICKED,
                ApiCompat.newAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED).getEventType());
        // Three distinct argument values (3, 4, true) make a swapped row and column count, or a
        // dropped hierarchical flag, show up.
        AccessibilityNodeInfo.CollectionInfo info = ApiCompat.newCollectionInfo(3, 4, true);
        assertEquals(3, info.getRowCount());
        assertEquals(4, info.getColumnCount());
        assertTrue(info.isHierarchical());
        // The exact class is compared, so a subclass would fail.
        assertEquals(AccessibilityNodeInfo.class, ApiCompat.newAccessibilityNodeInfo().getClass());
        // The host-bound factory is compared with the view's own createAccessibilityNodeInfo by
        // source node id, which ties the new node to that host view.
        View host = new View(activity);
        assertEquals(host.createAccessibilityNodeInfo().getSourceNodeId(),
                ApiCompat.newAccessibilityNodeInfo(host).getSourceNodeId());
    }
}
