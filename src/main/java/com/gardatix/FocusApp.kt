/*
 * Application entry point that sets up FocusLog before anything logs and wraps the default crash
 * handler so a crash is logged first. It then records process start, schedules Startup work and
 * applies the grayscale setting.
 */
package com.gardatix

import android.app.Application
import androidx.work.Configuration
import com.gardatix.admin.Startup
import com.gardatix.compat.RomCompat
import com.gardatix.launcher.SystemGrayscale

class FocusApp : Application(), Configuration.Provider {
    /** WorkManager initialises on demand from this, so no content provider has to start it. */
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // This must run first, because before init FocusLog reaches only logcat and drops its file
        // writes.
        FocusLog.init(this)

        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            FocusLog.e("crash", "uncaught exception", e, "thread" to thread.name)
            // Give the writer thread a moment to flush, then defer to the system handler.
            Thread.sleep(300)
            defaultHandler?.uncaughtException(thread, e)
        }
        FocusLog.i("app", "process start", "version" to "0.1.1-dev", "flavor" to "dev",
            "rom" to RomCompat.describe())

        Startup.scheduleWork(this)

        // Watch the grayscale setting and apply it immediately on process start.
        SystemGrayscale.watch(this)
        SystemGrayscale.sync(this, "process-start")
    }
}
