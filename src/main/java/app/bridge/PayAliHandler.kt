/*
 * Runs an Alipay payment for the page's PayAli call, which is registered with runOnUiThread set to
 * false. It replies with msg or err holding the text returned by AliPay.pay.
 */
package app.bridge

import android.app.Activity
import app.order.AliPay
import app.util.DebugUtils
import app.webview.BridgeAction
import app.webview.BridgeMessage
import app.webview.JsBridge
import app.webview.NativeMethod
import org.json.JSONObject
import org.json.JSONTokener

@NativeMethod(name = "PayAli", runOnUiThread = false)
class PayAliHandler(private val activity: Activity) : BridgeAction() {
    override fun handleRequest(data: BridgeMessage, webCallable: JsBridge) {
        val orderString = try {
            val json = JSONTokener(data.data).nextValue() as JSONObject
            json.getString("orderString")
        } catch (e: Exception) {
            DebugUtils.throwWhenDebug(e)
            null
        }

        // A missing or unparsable orderString skips the payment and yields a failure pair, so the
        // page still gets an err reply.
        val result = orderString?.let { AliPay.pay(activity, it) } ?: (false to "未获取到订单信息")
        webCallable.send(
            data.copy(data = "{${if (result.first) "msg" else "err"}:'${result.second}'}")
        )
    }
}
