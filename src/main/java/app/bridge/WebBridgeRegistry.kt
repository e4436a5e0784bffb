/*
 * Registers each bridge handler on the web call object and routes WeChat results back to the
 * handler that started the request. The three WeChat handlers are held as fields, so the instance
 * that stored the pending request is the one dispatchResult reaches.
 */
package app.bridge

import android.app.Activity
import app.steps.StepCounter
import app.webview.JsBridge
import cn.nordalin.client.webcall.UrlRequestCallback
import com.selsario.webview.CSWebCallObject

class WebBridgeRegistry(private val activity: Activity) {
    // 注册原生方法处理器
    fun registerHandlers(webObj: CSWebCallObject, step: StepCounter) {
        webObj.addCallback(HealthDataHandler(step))
        webObj.addCallback(wxSnsHandler)
        webObj.addCallback(shareWxHandler)
        webObj.addCallback(payWxHandler)
        webObj.addCallback(ExitAppHandler(activity))
        webObj.addCallback(PayAliHandler(activity))
        webObj.addCallback(NativeVersionHandler(activity))
        webObj.addCallback(UrlRequestCallback(activity.applicationContext))
        webObj.addCallback(GeoLocationHandler(activity.applicationContext))
    }

    // 发送微信操作结果
    fun dispatchResult(webCall: JsBridge, requestCode: Int, isSuccess: Boolean, msg: String) {
        // Codes 11, 12 and 13 match the codes each WeChat handler passes to WxHelper.launch; any
        // other code is ignored.
        when (requestCode) {
            11 -> wxSnsHandler.sendResult(webCall, isSuccess, msg)
            12 -> shareWxHandler.sendResult(webCall, isSuccess, msg)
            13 -> payWxHandler.sendResult(webCall, isSuccess, msg)
        }
    }

    private val wxSnsHandler = WxSnsHandler(activity)
    private val shareWxHandler = WxShareHandler(activity)
    private val payWxHandler = WxPayHandler(activity)
}
