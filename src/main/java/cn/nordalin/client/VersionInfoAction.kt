/*
 * Debug-console button action that logs one line to the page console with the Android SDK level,
 * fixed version code and name, the web version from getOldVersion and the web view's x5Log.
 */
package cn.nordalin.client

import android.os.Build
import android.widget.ScrollView
import androidx.appcompat.widget.AppCompatTextView
import kotlin.jvm.internal.Ref

internal class VersionInfoAction(var scroll: ScrollView, private var activity: MainActivity, var textView: AppCompatTextView, private var url: Ref.ObjectRef<*>, private var statusBarHeight: Float) : () -> Unit {
    override fun invoke() {
        activity.webView.logToConsole("'安德猴SDK${ Build.VERSION.SDK_INT }, VERSION_CODE:5, VERSION_NAME:1.0, web version:${ getOldVersion(activity.applicationContext) }, ${ activity.webView.x5Log }'")
    }
}
