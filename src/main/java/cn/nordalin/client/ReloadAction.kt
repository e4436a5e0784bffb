/*
 * Debug-console button action that logs a note to the page console, then reloads the current page
 * in the web view.
 */
package cn.nordalin.client

import android.widget.ScrollView
import androidx.appcompat.widget.AppCompatTextView
import kotlin.jvm.internal.Ref

internal class ReloadAction(var scroll: ScrollView, private var activity: MainActivity, var textView: AppCompatTextView, private var url: Ref.ObjectRef<*>, private var statusBarHeight: Float) : () -> Unit {
    override fun invoke() {
        activity.webView.logToConsole("'reload页面'")
        activity.webView.reloadPage()
    }
}
