/*
 * Shared base for the WeChat entry screens. Subclasses create wxApi and send a request, and
 * WeChat's reply comes back through onNewIntent into the abstract onResp. The flow ends in
 * finishWithSuccess or finishWithError. The firstResume and responded flags are saved across
 * recreation, so onResume can end the screen with an error when the user returns without a reply.
 */
package com.velrolix

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import app.util.DebugUtils

abstract class CSWXEntryBaseActivity : AppCompatActivity() {

    var requestType: Int = 0
    /**
     * Set by both finish methods, so a later onResume does not report a missing reply.
     */
    private var responded = false
    var wxApi: IWXAPI? = null

    abstract fun onResp(resp: BaseResp)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestType = intent.getIntExtra("requestType", 0)
        // A screen rebuilt while the user is in WeChat keeps where its request stands.
        savedInstanceState?.let {
            firstResume = it.getBoolean("firstResume")
            responded = it.getBoolean("responded")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("firstResume", firstResume)
        outState.putBoolean("responded", responded)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replies are parsed only through the api a subclass stored; while wxApi is null, the
        // intent is ignored. A null reply ends the screen with the no-result message.
        wxApi?.handleIntent(intent, object : IWXAPIEventHandler {
            override fun onReq(req: BaseReq?) {
                // ignore
            }

            override fun onResp(resp: BaseResp?) {
                if (resp == null) {
                    finishWithError("未返回结果")
                } else {
                    val bundle = Bundle()
                    resp.toBundle(bundle)
                    DebugUtils.logDebug("wechatonresp", bundle)
                    this@CSWXEntryBaseActivity.onResp(resp)
                }
            }
        })
    }

    private var firstResume = true

    /**
     * The first resume follows creation and is skipped. Any later resume means the user came back,
     * and if no reply has set responded, the screen ends with the no-result message.
     */
    override fun onResume() {
        super.onResume()
        if (firstResume) {
            firstResume = false
        } else {
            if (!responded) {
                this.finishWithError("未返回结果")
            }
        }
    }

    /**
     * Both finish methods detach and clear the api, then report RESULT_OK. The outcome rides in
     * the wxresult and wxmessage extras, which are added to the screen's own intent and read by
     * CSWechatActivity.
     */
    fun finishWithSuccess(message: String) {
        responded = true
        wxApi?.detach()
        wxApi = null
        setResult(Activity.RESULT_OK,
            intent.putExtra("wxresult", true)
                .putExtra("wxmessage", message))
        finish()
    }

    fun finishWithError(message: String) {
        responded = true
        wxApi?.detach()
        wxApi = null
        setResult(Activity.RESULT_OK,
            intent.putExtra("wxresult", false)
                .putExtra("wxmessage", message))
        finish()
    }
}
