package app.util

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log

/**
 * Debug mode follows the app's debuggable flag, read once when the app starts.
 */
object DebugUtils {
    private var debugEnabled = false

    fun init(context: Context) {
        debugEnabled = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    }

    fun getDebugEnabled(): Boolean = debugEnabled

    fun logDebug(tag: String, message: Any?) {
        if (debugEnabled) {
            Log.d("cscscs_$tag", message.toString())
        }
    }

    /**
     * Rethrows in debug mode so the fault is seen; otherwise only logs it.
     */
    fun throwWhenDebug(e: Throwable) {
        if (debugEnabled) throw e
        Log.w("cscscs_error", e)
    }
}
