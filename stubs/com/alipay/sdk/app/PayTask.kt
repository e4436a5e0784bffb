// Stand-in for Alipay's PayTask (com.alipay.sdk.app), a billing service: it always answers unpaid; only a test's own call may set another answer.
package com.alipay.sdk.app

import android.app.Activity

class PayTask(activity: Activity) {
    fun payV2(orderInfo: String, isShowPayLoading: Boolean): Map<String, String> =
        testAnswer ?: mapOf("resultStatus" to "4000", "memo" to "支付宝不可用")

    companion object {
        /** Set by tests only. */
        var testAnswer: Map<String, String>? = null
    }
}
