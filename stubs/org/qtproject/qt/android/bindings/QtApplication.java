/*
 * Stand-in for Qt's Android base application class (Qt's Java bindings are served by no registry
 * here; the Qt runtime is the host that loads this app). It adds nothing to Application.
 */
package org.qtproject.qt.android.bindings;

import android.app.Application;

public class QtApplication extends Application {
}
