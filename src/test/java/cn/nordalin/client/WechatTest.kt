package cn.nordalin.client

import android.app.Activity
import android.os.Looper
import cn.nordalin.client.wxapi.WXEntryActivity
import cn.nordalin.client.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelpay.PayResp
import com.velrolix.CSWXEntryBaseActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class WechatTest {
    private val page by lazy { Page() }
    private val share = "{title:'t',desc:'d',link:'http://localhost/',type:'1'}"
    private val pay = "{partnerid:'p',prepayid:'pp',noncestr:'n',timestamp:'1',sign:'s'}"

    /** Calls the handler, runs the entry activity it starts, lets [wechat] play WeChat, returns the page's answer. */
    private fun roundTrip(type: String, data: String, wechat: (ActivityController<out CSWXEntryBaseActivity>) -> Unit): String? {
        page.call(type, data, 0)
        val started = shadowOf(page.activity).nextStartedActivityForResult
        val entryClass = if (started.requestCode == 13) WXPayEntryActivity::class.java else WXEntryActivity::class.java
        val entry = Robolectric.buildActivity(entryClass, started.intent).setup()
        // Sharing prepares its message on a worker thread, then sends it from the main thread.
        for (i in 0..300) if (type == "ShareWx" && shadowOf(Looper.getMainLooper()).isIdle) Thread.sleep(10)
        idle()
        wechat(entry)
        idle()
        shadowOf(page.activity).receiveResult(started.intent, shadowOf(entry.get()).resultCode, shadowOf(entry.get()).resultIntent)
        return page.answer()
    }

    private fun answer(resp: BaseResp): (ActivityController<out CSWXEntryBaseActivity>) -> Unit = { it.get().onResp(resp) }

    private fun auth(state: String) = SendAuth.Resp().also { it.errCode = BaseResp.ErrCode.ERR_OK; it.code = "C1"; it.state = state }

    private fun code(resp: BaseResp, errCode: Int) = resp.also { it.errCode = errCode }

    @Test
    fun loginAnswersTheCodeOnlyForThisAppsState() {
        assertEquals("{code:\"C1\"}", roundTrip("ThirdSnsWx", "{}", answer(auth("cn.nordalin.client"))))
        assertEquals("{err:\"校验信息不符\"}", roundTrip("ThirdSnsWx", "{}", answer(auth("other"))))
    }

    @Test
    fun shareAndPaySucceedOrFailByWechatsCode() {
        assertEquals("{msg:\"分享成功\"}", roundTrip("ShareWx", share, answer(code(SendMessageToWX.Resp(), BaseResp.ErrCode.ERR_OK))))
        assertEquals("{err:\"已取消\"}", roundTrip("ShareWx", share, answer(code(SendMessageToWX.Resp(), BaseResp.ErrCode.ERR_USER_CANCEL))))
        assertEquals("{msg:\"支付成功\"}", roundTrip("PayWx", pay, answer(code(PayResp(), BaseResp.ErrCode.ERR_OK))))
        assertEquals("{err:\"未授权\"}", roundTrip("PayWx", pay, answer(code(PayResp(), BaseResp.ErrCode.ERR_AUTH_DENIED))))
    }

    @Test
    fun closedWithoutResultOrReturnedWithoutAnswer() {
        assertEquals("{err:\"未返回结果\"}", roundTrip("PayWx", pay) { it.pause().resume() })
        assertEquals("{err:\"支付失败\"}", roundTrip("PayWx", "{}") {})
        page.call("ThirdSnsWx", "{}", 0)
        val started = shadowOf(page.activity).nextStartedActivityForResult
        shadowOf(page.activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        assertEquals("{err:\"已取消\"}", page.answer())
        assertEquals("{err:'未获取到分享内容'}", page.call("ShareWx"))
    }
}
