package cn.nordalin.client.webcall

import android.content.Context
import app.webview.BridgeAction
import app.webview.BridgeMessage
import app.webview.JsBridge
import app.webview.NativeMethod
import cn.nordalin.network.CSNetClient
import org.json.JSONObject
import org.json.JSONTokener

/**
 * HTTP for the page: data is {url, method, headers, params} or, for a JSON POST, {url, method,
 * headers, body}. The answer is {status, body} with the body as a string, or {err}.
 */
@NativeMethod(name = "UrlRequest", runOnUiThread = false)
class UrlRequestCallback(context: Context) : BridgeAction() {
    private val client = CSNetClient(context)

    override fun handleRequest(data: BridgeMessage, webCallable: JsBridge) {
        val reply = try {
            val json = JSONTokener(data.data).nextValue() as JSONObject
            val url = json.getString("url")
            val headers = json.optJSONObject("headers")?.toStringMap()
            val params = json.optJSONObject("params")?.toStringMap()
            val resp = when {
                !json.optString("method", "GET").equals("POST", true) -> client.get(url, headers, params)
                json.has("body") -> client.postJson(url, headers, json.get("body").toString())
                else -> client.postForm(url, headers, params ?: emptyMap())
            }
            "{status:${resp.code},body:${JSONObject.quote(resp.body)}}"
        } catch (e: Exception) {
            "{err:${JSONObject.quote(e.toString())}}"
        }
        webCallable.send(data.copy(data = reply))
    }

    private fun JSONObject.toStringMap(): Map<String, String> = keys().asSequence().associateWith { getString(it) }
}
