/*
 * Adapts a lambda into a bridge method that ignores the JsBridge and defaults to the UI thread.
 */
package app.webview

class CallbackAction(override val name : String, val runOnUiThread : Boolean = true, val callback : (BridgeMessage)->Unit) : BridgeMethod {
    override fun shouldRunOnUiThread() = runOnUiThread

    override fun handle(data: BridgeMessage, webCallable: JsBridge) {
        callback(data)
    }
}
