/*
 * Debug-console button action that shows or hides the console scroll view.
 */
package cn.nordalin.client

import android.view.View
import android.widget.ScrollView
import androidx.appcompat.widget.AppCompatTextView
import kotlin.jvm.internal.Ref

internal class ToggleScrollAction(var scroll: ScrollView, private var activity: MainActivity, var textView: AppCompatTextView, private var url: Ref.ObjectRef<*>, private var statusBarHeight: Float) : () -> Unit {
    override fun invoke() {
        // GONE frees the console's weighted share so the web view fills that height; any state
        // other than VISIBLE becomes VISIBLE.
        scroll.visibility = if (scroll.visibility == View.VISIBLE)
            View.GONE
        else
            View.VISIBLE
    }
}
