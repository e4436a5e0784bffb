/*
 * Robolectric tests of the WeChat login, share and pay handlers. Before each test a com.tencent.mm
 * package is installed, signed so that the SDK agrees to send. roundTrip posts the request and
 * builds the entry activity the handler started. It then lets the test play WeChat's reply on that
 * activity and passes the activity's result back to MainActivity, whose answer the page reads. The
 * lazy page is first built in installWechat, and all helpers share that one activity.
 */
package cn.nordalin.client

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import android.os.Looper
import cn.nordalin.client.wxapi.WXEntryActivity
import cn.nordalin.client.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.velrolix.CSWXEntryBaseActivity
import org.junit.Assert.assertEquals
import org.junit.Before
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

    /** WeChat as a phone has it: signed with the certificate that the SDK checks before it sends. */
    @Before
    fun installWechat() {
        // The certificate is taken from the SDK's own class bytes. ISO-8859-1 maps each byte to
        // one char, and the first run of 1000 or more lowercase hex digits is used as the
        // signature.
        val sdk = WXAPIFactory::class.java.getResourceAsStream("/com/tencent/mm/opensdk/openapi/WXApiImplComm.class")!!
        val cert = Regex("[0-9a-f]{1000,}").find(sdk.readBytes().toString(Charsets.ISO_8859_1))!!.value
        shadowOf(page.activity.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            signatures = arrayOf(Signature(cert))
            applicationInfo = ApplicationInfo().apply {
                metaData = Bundle().apply { putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.Pay") }
            }
        })
    }

    /**
     * This drains every activity started on the application and counts those aimed at the WeChat
     * package. Because it drains them, a later call counts only newer launches.
     */
    private fun wechatLaunches() = generateSequence { shadowOf(page.activity.application).nextStartedActivity }
        .count { it.component?.packageName == "com.tencent.mm" }

    /** Calls the handler, runs the entry activity it starts, lets [wechat] play WeChat, returns the page's answer. */
    private fun roundTrip(type: String, data: String, wechat: (ActivityController<out CSWXEntryBaseActivity>) -> Unit): String? {
        // waitMs is 0 because the answer only comes after the entry activity returns, and
        // roundTrip reads it later with page.answer().
        page.call(type, data, 0)
        val started = shadowOf(page.activity).nextStartedActivityForResult
        // Request code 13 selects the pay entry, and any other code the login and share entry.
        val entryClass = if (started.requestCode == 13) WXPayEntryActivity::class.java else WXEntryActivity::class.java
        val entry = Robolectric.buildActivity(entryClass, started.intent).setup()
        // Sharing prepares its message on a worker thread, then sends it from the main thread.
        for (i in 0..300) if (type == "ShareWx" && shadowOf(Looper.getMainLooper()).isIdle) Thread.sleep(10)
        // This runs what the share worker posted, so the message is sent before the reply is
        // played.
        idle()
        wechat(entry)
        idle()
        // The entry activity's own result code and intent become MainActivity's activity result,
        // and that result produces the page's answer.
        shadowOf(page.activity).receiveResult(started.intent, shadowOf(entry.get()).resultCode, shadowOf(entry.get()).resultIntent)
        return page.answer()
    }

    /**
     * Builds a WeChat-side action that hands resp straight to the entry activity's onResp.
     */
    private fun answer(resp: BaseResp): (ActivityController<out CSWXEntryBaseActivity>) -> Unit = { it.get().onResp(resp) }

    /**
     * ERR_OK with code C1, where state decides whether login accepts it.
     */
    private fun auth(state: String) = SendAuth.Resp().also { it.errCode = BaseResp.ErrCode.ERR_OK; it.code = "C1"; it.state = state }

    private fun code(resp: BaseResp, errCode: Int) = resp.also { it.errCode = errCode }

    @Test
    fun loginAnswersTheCodeOnlyForThisAppsState() {
        // The state must equal the app's package name, cn.nordalin.client; any other state answers
        // a mismatch error and no code.
        assertEquals("{code:\"C1\"}", roundTrip("ThirdSnsWx", "{}", answer(auth("cn.nordalin.client"))))
        assertEquals("{err:\"校验信息不符\"}", roundTrip("ThirdSnsWx", "{}", answer(auth("other"))))
    }

    @Test
    fun shareAndPaySucceedOrFailByWechatsCode() {
        // Share and pay follow errCode alone: ERR_OK gives msg, while ERR_USER_CANCEL and
        // ERR_AUTH_DENIED each give their own err.
        assertEquals("{msg:\"分享成功\"}", roundTrip("ShareWx", share, answer(code(SendMessageToWX.Resp(), BaseResp.ErrCode.ERR_OK))))
        assertEquals("{err:\"已取消\"}", roundTrip("ShareWx", share, answer(code(SendMessageToWX.Resp(), BaseResp.ErrCode.ERR_USER_CANCEL))))
        assertEquals("{msg:\"支付成功\"}", roundTrip("PayWx", pay, answer(code(PayResp(), BaseResp.ErrCode.ERR_OK))))
        assertEquals("{err:\"未授权\"}", roundTrip("PayWx", pay, answer(code(PayResp(), BaseResp.ErrCode.ERR_AUTH_DENIED))))
    }

    @Test
    fun closedWithoutResultOrReturnedWithoutAnswer() {
        // Pausing and resuming the entry activity without any onResp ends with the no-result
        // error.
        assertEquals("{err:\"未返回结果\"}", roundTrip("PayWx", pay) { it.pause().resume() })
        // Pay data without its order fields and no reply answers the pay-failed error.
        assertEquals("{err:\"支付失败\"}", roundTrip("PayWx", "{}") {})
        page.call("ThirdSnsWx", "{}", 0)
        val started = shadowOf(page.activity).nextStartedActivityForResult
        // Cancelling the entry activity with no intent answers the cancelled error.
        shadowOf(page.activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        assertEquals("{err:\"已取消\"}", page.answer())
        // ShareWx with no data answers at once, through call.
        assertEquals("{err:'未获取到分享内容'}", page.call("ShareWx"))
    }

    @Test
    fun payIsSentOnceAcrossARebuiltScreenAndEachRequestFailsWithoutWechat() {
        // Recreating the entry activity must not resend the pay request, so WeChat is launched
        // only once.
        assertEquals("{err:\"未返回结果\"}", roundTrip("PayWx", pay) { it.pause().stop().recreate() })
        assertEquals(1, wechatLaunches())
        // Once the WeChat package is removed, each of the three handlers fails with its own error.
        shadowOf(page.activity.packageManager).removePackage("com.tencent.mm")
        assertEquals("{err:\"支付失败\"}", roundTrip("PayWx", pay) {})
        assertEquals("{err:\"登录失败\"}", roundTrip("ThirdSnsWx", "{}") {})
        assertEquals("{err:\"分享失败\"}", roundTrip("ShareWx", share) {})
    }
}
