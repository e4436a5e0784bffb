/*
 * Receives calls from JavaScript and dispatches them to BridgeMethod handlers registered by name.
 * postMessage parses a JSON object with id, type and optional data, then runs the matching handler
 * with a BridgeMessage and the JsBridge. Errors are sent back through the JsBridge on the main
 * thread under the same id and type. exitNativeApp calls the "exitNativeApp" handler on the main
 * thread with an empty id.
 */
package com.selsario.webview

import android.webkit.JavascriptInterface
import com.selsario.foundation.getMainExecutor
import com.selsario.foundation.isMainThread
import com.selsario.foundation.runOnMainThread
import app.util.DebugUtils.logDebug
import app.util.DebugUtils.throwWhenDebug
import org.json.JSONObject
import org.json.JSONTokener
import app.webview.BridgeMessage
import app.webview.JsBridge
import app.webview.BridgeMethod

class CSWebCallObject(private val jsCallable: JsBridge) {

  /**
   * Keyed by handler name, so adding a second handler with the same name replaces the first.
   */
  private var callbacks: MutableMap<String, BridgeMethod> = mutableMapOf()
  fun addCallback(callback: BridgeMethod) {
    callbacks[callback.name] = callback
  }
  fun removeCallback(callback: BridgeMethod) {
    callbacks.remove(callback.name)
  }
  fun removeCallbackByType(type: String) {
    callbacks.remove(type)
  }


  @JavascriptInterface
  fun exitNativeApp() {
    try {
      val callback = callbacks["exitNativeApp"]
      if (callback != null) runOnMainThread {
        callback.handle(BridgeMessage("", "exitNativeApp"), this.jsCallable)
      }
    } catch (e: Exception) {
      throwWhenDebug(e)
    }
  }


  @JavascriptInterface
  fun postMessage(data: String?) {
    logDebug("csweb_jscallnative", data)
    try {
      // A JSON value that is not an object fails the cast, and a missing id or type makes
      // getString throw; the catch below handles both.
      this.jsCallNative(JSONTokener(data).nextValue() as JSONObject)
    } catch (e: Exception) {
      throwWhenDebug(e)
    }
  }

  private fun jsCallNative(request: JSONObject) {
    val id = request.getString("id")
    val type = request.getString("type")

    val callback = callbacks[type]
    if (callback == null) {
      val e = Exception("no handler for type:$type")

      runOnMainThread {
        this.jsCallable.send(BridgeMessage(
          id,
          type,
          e
        ))
      }

      // Thrown after the error reply is queued, so postMessage's catch also sees it.
      throw e
    }

    val task = {
      try {
        // An absent data key yields null.
        val data = if (request.has("data")) request.getString("data") else null
        callback.handle(BridgeMessage(id, type, data), this.jsCallable)
      } catch (e: Exception) {
        throwWhenDebug(e)
        runOnMainThread {
          this.jsCallable.send(BridgeMessage(
            id,
            type,
            e
          ))
        }
      }
    }
    // Run the handler on the thread it asks for, directly if already there
    val onUiThread = callback.shouldRunOnUiThread()
    // For example, a UI-thread handler reached from a JavaScript binder thread is posted to the
    // main executor, while a background handler called on the main thread gets a new Thread.
    if (onUiThread == isMainThread()) task.invoke()
    else if (onUiThread) getMainExecutor().execute(task)
    else Thread(task).start()
  }
}
