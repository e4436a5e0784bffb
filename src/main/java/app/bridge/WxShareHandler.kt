/*
 * Starts a WeChat share for the page's ShareWx call, adding the share icon resource and an appid
 * when none is given. The request is kept until its result arrives through sendResult.
 */
package app.bridge

import android.app.Activity
import app.webview.BridgeAction
import app.webview.BridgeMessage
import app.webview.JsBridge
import app.webview.NativeMethod
import app.wx.WxHelper
import cn.nordalin.client.R
import org.json.JSONObject
import org.json.JSONTokener

// 分享到微信（网页）
@NativeMethod(name = "ShareWx")
class WxShareHandler(private val activity: Activity) : BridgeAction() {
    var pendingCall: BridgeMessage? = null

    override fun handleRequest(data: BridgeMessage, webCallable: JsBridge) {
        // A null payload is answered at once and is never stored as pending.
        if (data.data == null) {
            webCallable.send(data.copy(data = "{err:'未获取到分享内容'}"))
        } else {
            pendingCall = data
            try {
                val json = JSONTokener(data.data).nextValue() as JSONObject
                json.put("icon", R.mipmap.icon_wx_share)
                if (!json.has("appid")) json.put("appid", "YOUR_WECHAT_APP_ID")
                WxHelper.launch(activity, 12, json.toString())
            } catch (e: Exception) {
                pendingCall = null
                webCallable.send(data.copy(data = "{err:'分享失败'}"))
            }
        }
    }

    /**
     * Only one request is tracked. A newer share overwrites an earlier pending one, so a late
     * result is sent against the newer request.
     */
    fun sendResult(call: JsBridge, success: Boolean, message: String) {
        pendingCall?.let {
            val msg = it.copy(data = if (success) "{msg:\"分享成功\"}" else "{err:\"${message}\"}")
            call.send(msg)
            pendingCall = null
        }
    }
}
