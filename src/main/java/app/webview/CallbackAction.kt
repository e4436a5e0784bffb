package app.webview

class CallbackAction(override val name : String, val enabled : Boolean = true, val callback : (BridgeMessage)->Unit) : BridgeMethod {
    /**
     * enabled only selects UI-thread dispatch; handle always invokes the callback.
     */
    override fun shouldRunOnUiThread() = enabled

    override fun handle(data: BridgeMessage, webCallable: JsBridge) {
        callback(data)
    }
}
