/*
 * Installs crash logging when the application is created, before the Qt base class starts,
 * ignoring any failure.
 */
package org.renrito.app;

import org.qtproject.qt.android.bindings.QtApplication;

public class LfApplication extends QtApplication {
    @Override
    public void onCreate() {
        // Installed before Qt starts.
        try { CrashLog.install(this); } catch (Throwable ignored) {}
        super.onCreate();
    }
}
