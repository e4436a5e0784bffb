/*
 * Debug-console button action that clears the web view's cache and cookies, then logs a confirming
 * line to the page console.
 */
package cn.nordalin.client

import android.widget.ScrollView
import androidx.appcompat.widget.AppCompatTextView
import kotlin.jvm.internal.Ref

internal class ClearCacheAction(var scroll: ScrollView, private var activity: MainActivity, var textView: AppCompatTextView, private var url: Ref.ObjectRef<*>, private var statusBarHeight: Float) : () -> Unit {
    override fun invoke() {
        activity.webView.clearCacheAndCookies()
        activity.webView.logToConsole("'已清除安德猴cache'")
    }
}
