package app.webview

/**
 * The page's side of the bridge: messages and scripts sent to it.
 */
interface JsBridge {
    fun onSharedBridgeMessage(data: BridgeMessage)

    fun callJavaScript(body: String)

    fun send(data: BridgeMessage) = onSharedBridgeMessage(data)
}
