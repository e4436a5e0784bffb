/*
 * Sends a WeChat payment request built from the json extra and reports the outcome through the
 * base class finish methods.
 */
package com.velrolix

import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import app.wx.WxHelper
import org.json.JSONObject
import org.json.JSONTokener
import app.util.DebugUtils

open class CSWXPayEntryActivity : CSWXEntryBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            val jsonObject = JSONTokener(intent.getStringExtra("json")).nextValue() as JSONObject
            // Every field except packageValue comes from the json. A missing key or a non-object
            // json throws and ends the screen with the payment-failure message, as does sendReq
            // returning false.
            val req = PayReq()
            req.appId = jsonObject.getString("appid")
            val api = WXAPIFactory.createWXAPI(applicationContext, req.appId)
            wxApi = api
            req.partnerId = jsonObject.getString("partnerid")
            req.prepayId = jsonObject.getString("prepayid")
            req.packageValue = "Sign=WXPay"
            req.nonceStr = jsonObject.getString("noncestr")
            req.timeStamp = jsonObject.getString("timestamp")
            req.sign = jsonObject.getString("sign")
            // A rebuilt screen sent its request already; false means WeChat did not take it.
            if (savedInstanceState == null && !api.sendReq(req)) finishWithError("支付失败")
        } catch (ex: Exception) {
            DebugUtils.throwWhenDebug(ex)
            finishWithError("支付失败")
        }
    }

    /**
     * A non-null message from WxHelper.getErrorMessage for the error code ends the screen with
     * that message; null counts as a successful payment.
     */
    override fun onResp(resp: BaseResp) {
        WxHelper.getErrorMessage(resp.errCode)?.let {
            finishWithError(it)
        } ?: finishWithSuccess("支付成功")
    }
}
