/*
 * Runs one WeChat login or web-page share, chosen by the requestType extra (11 login, 12 share),
 * on top of CSWXEntryBaseActivity. onCreate reads the json extra and builds the SDK api from its
 * appid. It stores that api in wxApi so the base class can route WeChat's reply to onResp, and it
 * sends the request only on a fresh start. onResp turns the reply into finishWithSuccess or
 * finishWithError, and failures before sending also end through finishWithError.
 */
package com.velrolix

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import app.wx.WxHelper
import java.io.ByteArrayOutputStream
import org.json.JSONObject
import org.json.JSONTokener
import app.util.DebugUtils

/**
 * 微信流程入口（分享/登录/结果）
 */

open class CSWXEntryActivity : CSWXEntryBaseActivity() {

    /**
     * Runs on the main thread. The state is set to the package name so that onResp can reject a
     * reply that does not echo it back. Any parse or SDK exception, for instance a missing appid,
     * ends the screen with the login-failure message.
     */
    private fun loginWithWeChat(send: Boolean) {
        try {
            val jsonObject = JSONTokener(intent.getStringExtra("json")).nextValue() as JSONObject
            val appId = jsonObject.getString("appid")
            val api = WXAPIFactory.createWXAPI(applicationContext, appId)
            wxApi = api
            val req = SendAuth.Req()
            req.scope = "snsapi_userinfo"
            req.state = packageName
            // A rebuilt screen sent its request already; false means WeChat did not take it.
            if (send && !api.sendReq(req)) finishWithError("登录失败")
        } catch (ex: Exception) {
            runOnUiThread {
                DebugUtils.throwWhenDebug(ex)
                finishWithError("登录失败")
            }
        }
    }

    /**
     * The work runs on a new thread because the icon is decoded and compressed there; only sendReq
     * and the finish calls return to the main thread. A missing json key such as link, title, desc
     * or type throws and ends the screen with the share-failure message.
     */
    private fun shareToWeChat(send: Boolean) {
        Thread {
            try {
                val jsonObject = JSONTokener(intent.getStringExtra("json")).nextValue() as JSONObject
                val appId = jsonObject.getString("appid")
                val api = WXAPIFactory.createWXAPI(applicationContext, appId)
                wxApi = api
                val resId = jsonObject.getInt("icon")
                val imgData = ByteArrayOutputStream().use {
                    val options = BitmapFactory.Options()
                    options.inJustDecodeBounds = true
                    BitmapFactory.decodeResource(resources, resId, options)
                    var bm: Bitmap? = null
                    // The first decode reads only the bounds, and size is the longer side.
                    // Example: a 1000x600 icon gives size 1000, which is above 256, so
                    // inSampleSize is 1000/256 = 3 and the decoder returns a subsampled bitmap.
                    val size = (options.outWidth).coerceAtLeast(options.outHeight)
                    if (size > maxIconSize) {
                        var options = BitmapFactory.Options()
                        options.inSampleSize = size / maxIconSize
                        bm = BitmapFactory.decodeResource(resources, resId, options)
                    } else {
                        bm = BitmapFactory.decodeResource(resources, resId)
                    }
                    // The bitmap is encoded as full-quality JPEG into the stream, and those bytes
                    // become thumbData; the bitmap is recycled after they are written.
                    bm.compress(Bitmap.CompressFormat.JPEG, 100, it)
                    it.flush()
                    bm.recycle()
                    it.toByteArray()
                }
                val webpage = WXWebpageObject(jsonObject.getString("link"))
                val msg = WXMediaMessage(webpage)
                msg.title = jsonObject.getString("title")
                msg.description = jsonObject.getString("desc")
                msg.thumbData = imgData
                val req = SendMessageToWX.Req()
                req.message = msg
                // Type "1" selects the timeline, "2" favorites, and any other string a chat
                // session.
                req.scene = when (jsonObject.getString("type")) {
                    "1" -> SendMessageToWX.Req.WXSceneTimeline
                    "2" -> SendMessageToWX.Req.WXSceneFavorite
                    else -> SendMessageToWX.Req.WXSceneSession
                }
                runOnUiThread {
                    if (send && !api.sendReq(req)) finishWithError("分享失败")
                }
            } catch (ex: Exception) {
                runOnUiThread {
                    DebugUtils.throwWhenDebug(ex)
                    finishWithError("分享失败")
                }
            }
        }.start()
    }

    val maxIconSize = 256


    /**
     * savedInstanceState == null is passed as send. A screen recreated while the user is in WeChat
     * therefore rebuilds wxApi for the reply but does not send the request again.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestType = intent.getIntExtra("requestType", 0)
        when (requestType) {
            11 -> loginWithWeChat(savedInstanceState == null)
            12 -> shareToWeChat(savedInstanceState == null)
            else -> {
                finishWithError("不支持的类型")
            }
        }
    }

    override fun onResp(resp: BaseResp) {
        when (requestType) {
            11 -> {
                resp as SendAuth.Resp
                when (resp.errCode) {
                    BaseResp.ErrCode.ERR_USER_CANCEL -> finishWithError("已取消")
                    BaseResp.ErrCode.ERR_AUTH_DENIED -> finishWithError("未授权")
                    // Success needs both a non-null code and a state equal to the package name;
                    // the code itself is passed back as the success message.
                    BaseResp.ErrCode.ERR_OK -> {
                        resp.code?.let { code ->
                            if (resp.state == packageName) {
                                finishWithSuccess(code)
                            } else {
                                finishWithError("校验信息不符")
                            }
                        } ?: finishWithError("未获取到凭据")
                    }
                    else -> finishWithError("登陆失败")
                }
            }
            12 -> {
                WxHelper.getErrorMessage(resp.errCode)?.let {
                    finishWithError(it)
                } ?: finishWithSuccess("分享成功")
            }
        }
    }
}
