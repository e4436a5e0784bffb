/*
 * Starts a WeChat payment for the page's PayWx call and keeps the request until sendResult
 * delivers the outcome. The request is stored before parsing and cleared on failure, so only a
 * launched payment waits for a result.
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

// 微信支付（网页）
@NativeMethod(name = "PayWx")
class WxPayHandler(private val activity: Activity) : BridgeAction() {
    var pendingCall: BridgeMessage? = null

    override fun handleRequest(data: BridgeMessage, webCallable: JsBridge) {
        try {
            pendingCall = data
            val json = JSONTokener(data.data).nextValue() as JSONObject
            if (!json.has("appid")) json.put("appid", "YOUR_WECHAT_APP_ID")
            WxHelper.launch(activity, 13, json.toString())
        } catch (e: Exception) {
            pendingCall = null
            webCallable.send(data.copy(data = "{err:'未获取到订单信息'}"))
        }
    }

    /**
     * Replies once for the stored request and then clears it. A result that arrives with no
     * pending request, or a repeated one, is dropped.
     */
    fun sendResult(call: JsBridge, success: Boolean, message: String) {
        pendingCall?.let {
            val msg = it.copy(data = if (success) "{msg:\"支付成功\"}" else "{err:\"${message}\"}")
            call.send(msg)
            pendingCall = null
        }
    }
}
