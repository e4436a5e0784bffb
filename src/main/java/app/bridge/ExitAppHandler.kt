/*
 * Handles the page's exitNativeApp call by finishing the hosting activity; it sends no reply to
 * the page.
 */
package app.bridge

import android.app.Activity
import app.webview.BridgeAction
import app.webview.BridgeMessage
import app.webview.JsBridge
import app.webview.NativeMethod

@NativeMethod(name = "exitNativeApp")
class ExitAppHandler(private val activity: Activity) : BridgeAction() {
    override fun handleRequest(data: BridgeMessage, webCallable: JsBridge) {
        activity.finish()
    }
}
