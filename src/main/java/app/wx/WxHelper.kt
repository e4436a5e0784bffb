package app.wx

import android.app.Activity
import android.content.Context
import android.content.Intent
import cn.nordalin.client.wxapi.WXEntryActivity
import cn.nordalin.client.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.WXAPIFactory

object WxHelper {
    /**
     * 11 (login) and 12 (share) go to WXEntryActivity, 13 (pay) to WXPayEntryActivity; the result
     * comes back to the activity under the same request code.
     */
    fun launch(activity: Activity, requestCode: Int, json: String) {
        val target = if (requestCode == 13) WXPayEntryActivity::class.java else WXEntryActivity::class.java
        val intent = Intent(activity, target).putExtra("requestType", requestCode).putExtra("json", json)
        activity.startActivityForResult(intent, requestCode)
    }

    /**
     * Registers the app with WeChat and tells whether WeChat is installed.
     */
    fun isInstalled(context: Context, appId: String): Boolean {
        val api = WXAPIFactory.createWXAPI(context, appId, true)
        api.registerApp(appId)
        return api.isWXAppInstalled
    }

    fun getErrorMessage(errCode: Int): String? = when (errCode) {
        BaseResp.ErrCode.ERR_OK -> null
        BaseResp.ErrCode.ERR_USER_CANCEL -> "已取消"
        BaseResp.ErrCode.ERR_AUTH_DENIED -> "未授权"
        BaseResp.ErrCode.ERR_SENT_FAILED -> "发送失败"
        BaseResp.ErrCode.ERR_UNSUPPORT -> "微信版本不支持"
        BaseResp.ErrCode.ERR_BAN -> "应用签名不符"
        else -> "微信返回错误:$errCode"
    }
}
