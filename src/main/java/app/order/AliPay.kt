package app.order

import android.app.Activity
import com.alipay.sdk.app.PayTask

object AliPay {
    /**
     * Pays the order through Alipay, which blocks, so this runs off the UI thread. Result status
     * "9000" is paid; any other answer is not, with Alipay's memo as the message.
     */
    fun pay(activity: Activity, orderString: String): Pair<Boolean, String> {
        val result = PayTask(activity).payV2(orderString, true)
        return if (result["resultStatus"] == "9000") true to "支付成功" else false to (result["memo"] ?: "支付失败")
    }
}
