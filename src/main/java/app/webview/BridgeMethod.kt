package app.webview

/**
 * A native handler the page calls by name through CSWebCallObject.
 */
interface BridgeMethod {
    val name: String

    fun shouldRunOnUiThread(): Boolean

    fun handle(data: BridgeMessage, webCallable: JsBridge)
}
