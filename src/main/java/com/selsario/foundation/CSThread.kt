/*
 * Helpers for running work on the Android main thread through a single lazily created Handler tied
 * to the main Looper. runOnMainThread runs the action at once when it is already on the main
 * thread with no delay; otherwise it posts the action. The Executor posts through the same
 * Handler.
 */
package com.selsario.foundation

import android.os.Handler
import android.os.Looper
import app.util.DebugUtils
import app.webview.LambdaRunnable
import java.util.concurrent.Executor

private val mainHandlerLazy = lazy { Handler(Looper.getMainLooper()) }
private val mainExecutorLazy = lazy {
    object : Executor {
        override fun execute(runnable: Runnable?) {
            try {
                getMainHandler().post(runnable)
            } catch (ex: Exception) {
                DebugUtils.throwWhenDebug(ex)
            }
        }
    }
}

fun isMainThread(): Boolean = Thread.currentThread() == Looper.getMainLooper().thread

fun runOnMainThread(delay: Long = 0L, action: () -> Unit) {
    // A zero or negative delay takes the immediate path, so on the main thread the action finishes
    // before this call returns.
    if (delay > 0) {
        getMainHandler().postDelayed(LambdaRunnable(action), delay)
    } else {
        if (isMainThread()) {
            action()
        } else {
            getMainHandler().post(LambdaRunnable(action))
        }
    }
}

fun getMainHandler(): Handler = mainHandlerLazy.value

fun getMainExecutor(): Executor = mainExecutorLazy.value
