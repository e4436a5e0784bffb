/*
 * Starts a WeChat request with code 11 for the page's ThirdSnsWx call. It keeps the request until
 * sendResult returns the received message as code, or as err on failure.
 */
package app.bridge

import android.app.Activity
import app.webview.BridgeAction
import app.webview.BridgeMessage
import app.webview.JsBridge
import app.webview.NativeMethod
import app.wx.WxHelper
import org.json.JSONObject
import org.json.JSONTokener

// 获取微信授权码
@NativeMethod(name = "ThirdSnsWx")
class WxSnsHandler(private val activity: Activity) : BridgeAction() {
    var pendingCall: BridgeMessage? = null

    override fun handleRequest(data: BridgeMessage, webCallable: JsBridge) {
        pendingCall = data
        // An unparsable payload becomes an empty object, so the launch still happens with only an
        // appid added.
        val json = try {
            JSONTokener(data.data).nextValue() as JSONObject
        } catch (e: Exception) { JSONObject() }
        if (!json.has("appid")) json.put("appid", "YOUR_WECHAT_APP_ID")
        WxHelper.launch(activity, 11, json.toString())
    }

    fun sendResult(call: JsBridge, success: Boolean, message: String) {
        pendingCall?.let {
            // On success the message itself is sent as the code; on failure it is sent as the
            // error text.
            val msg = it.copy(data = if (success) "{code:\"${message}\"}" else "{err:\"${message}\"}")
            call.send(msg)
            pendingCall = null
        }
    }
}
