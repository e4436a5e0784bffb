package cn.nordalin.client

import android.content.Context
import android.content.SharedPreferences
import app.steps.WebEventListener
import app.util.DebugUtils
import cn.nordalin.network.CSNetClient

private fun versionPrefs(context: Context): SharedPreferences = context.getSharedPreferences("web_version", Context.MODE_PRIVATE)

/**
 * Fetches the web app's current version off the main thread and keeps it for checkNewVersion.
 */
fun fetchWebVersion(context: Context) {
    Thread {
        try {
            val resp = CSNetClient(context).get(context.getString(R.string.version_url), null)
            if (resp.code == 200) {
                versionPrefs(context).edit().putString("latest", resp.body.trim()).apply()
            }
        } catch (e: Exception) {
            DebugUtils.logDebug("web_version", e)
        }
    }.start()
}

/**
 * When the fetched version differs from the last one seen, records it and tells the listener.
 */
fun checkNewVersion(context: Context, listener: WebEventListener) {
    val latest = versionPrefs(context).getString("latest", null) ?: return
    val old = getOldVersion(context)
    if (latest != old) {
        versionPrefs(context).edit().putString("seen", latest).apply()
        listener.onNewWebVersion(old, latest)
    }
}

fun getOldVersion(context: Context): String = versionPrefs(context).getString("seen", null) ?: ""
