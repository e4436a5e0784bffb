package app.webview

/**
 * The request type a BridgeAction answers, and whether it runs on the UI thread.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class NativeMethod(val name: String, val runOnUiThread: Boolean = true)
