/*
 * Base for bridge methods whose name and UI-thread flag are read once, at construction, from the
 * subclass's NativeMethod annotation; handle only forwards to handleRequest.
 */
package app.webview

abstract class BridgeAction : BridgeMethod {

    final override val name: String
    val runOnUiThread : Boolean

    init {
        // Name and thread flag come from the subclass's NativeMethod annotation
        val method = this::class.annotations.firstOrNull { it is NativeMethod } as NativeMethod?
        name = method!!.name
        runOnUiThread = method.runOnUiThread
    }

    final override fun shouldRunOnUiThread(): Boolean = runOnUiThread

    final override fun handle(data: BridgeMessage, webCallable: JsBridge) = handleRequest(data, webCallable)

    abstract fun handleRequest(data: BridgeMessage, webCallable: JsBridge)

}
