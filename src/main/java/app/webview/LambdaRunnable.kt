/*
 * Each run call invokes the stored block on the calling thread.
 */
package app.webview

//对于通常的回调进行Runnable封装
class LambdaRunnable(val block: () -> Unit) : Runnable {
    override fun run() {
        block()
    }
}
