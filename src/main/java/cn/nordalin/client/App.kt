/*
 * At app start this reads debug mode from the debuggable flag and calls initX5. In debug builds it
 * also installs a process-wide crash handler that opens ErrorActivity with the stack trace.
 */
package cn.nordalin.client

import android.app.Application
import android.content.Intent
import android.util.Log
import app.util.DebugUtils
import app.webview.initX5
import com.selsario.foundation.ErrorActivity

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        DebugUtils.init(this)
        initX5(this)
        // DebugUtils.init runs first because getDebugEnabled stays false until it has run.
        if (DebugUtils.getDebugEnabled()) {
            // ErrorActivity runs in its own process, so it still shows when this one ends.
            val previous = Thread.getDefaultUncaughtExceptionHandler()
            // The handler captured just before is chained, and it is null when none was set.
            Thread.setDefaultUncaughtExceptionHandler { thread, e ->
                startActivity(Intent(this, ErrorActivity::class.java)
                    .putExtra("errinfo", Log.getStackTraceString(e))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                // The earlier handler still runs after ErrorActivity is launched, so the usual
                // crash handling goes on.
                previous?.uncaughtException(thread, e)
            }
        }
    }
}
