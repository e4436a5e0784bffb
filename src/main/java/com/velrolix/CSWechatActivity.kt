/*
 * Base for screens that start the WeChat entry screens for a result and receive the outcome
 * through onWxResult.
 */
package com.velrolix

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

abstract class CSWechatActivity : AppCompatActivity() {

    abstract fun onWxResult(
        target: Int,
        success: Boolean,
        msg: String
    )

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // 11: login, 12: share, 13: pay
        if (!intArrayOf(
                11,
                12,
                13
            ).contains(requestCode)
        ) {
            return
        }
        // Both entry finish methods set RESULT_OK. Any other code, such as the default cancelled
        // result after the user backs out, reports failure with the cancelled message. Missing
        // data or a missing message falls back to the no-result text.
        if (resultCode == RESULT_OK) {
            if (data != null) {
                try {
                    val success = data.getBooleanExtra("wxresult", false)
                    val message = data.getStringExtra("wxmessage") ?: "未获取到结果"
                    onWxResult(requestCode, success, message)
                } catch (e: Exception) {
                    onWxResult(requestCode, false, "未获取到结果")
                }
            } else {
                onWxResult(
                    requestCode,
                    false,
                    "未获取到结果"
                )
            }
        } else {
            onWxResult(
                requestCode,
                false,
                "已取消"
            )
        }
    }
}
