/*
 * Shows an update dialog when the page's NativeVersion call asks for one. The payload's
 * sysInstruction and sysValue each become a flag when above 5; the first forces the update, and
 * the second only offers it. Tapping update opens the given url, or the market page if that fails.
 */
package app.bridge

import android.app.Activity
import android.view.View
import androidx.appcompat.app.AlertDialog
import app.util.AndroidUtils
import app.util.DebugUtils
import app.webview.BridgeAction
import app.webview.BridgeMessage
import app.webview.JsBridge
import app.webview.NativeMethod
import org.json.JSONObject
import org.json.JSONTokener

@NativeMethod(name = "NativeVersion")
class NativeVersionHandler(private val activity: Activity) : BridgeAction() {
    override fun handleRequest(data: BridgeMessage, webCallable: JsBridge) {
        // A parse failure gives null, so no dialog appears and nothing is sent back. Missing
        // fields default to 0 and an empty url.
        val versionData = try {
            val json = JSONTokener(data.data).nextValue() as JSONObject
            val force = json.optInt("sysInstruction", 0) > 5
            val valueFlag = json.optInt("sysValue", 0) > 5
            val url = json.optString("url")
            Triple(force, valueFlag, url)
        } catch (e: Exception) {
            null
        }
        // Example: sysInstruction 6 with sysValue 0 gives a forced dialog with no cancel button; 3
        // with 7 gives a dialog that has one.
        if (versionData != null && (versionData.first || versionData.second)) {
            val builder = AlertDialog.Builder(activity)
                .setTitle("应用更新")
                .setMessage("发现新版本")
                .setPositiveButton("更新", null)
            if (!versionData.first) {
                builder.setNegativeButton("取消", null)
            }
            // The listener is attached after show() because getButton returns the button only once
            // the dialog is shown. Setting it directly means tapping update does not dismiss the
            // dialog.
            builder.show().run {
                if (versionData.first) { // bForce
                    setCancelable(false)
                    setCanceledOnTouchOutside(false)
                }
                getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(UpdateClickListener(versionData.third, this@NativeVersionHandler))
            }
        }
    }

    /**
     * A blank url, or an openUrl that throws, falls through to openMarket. Each failure goes to
     * throwWhenDebug.
     */
    private class UpdateClickListener(private val url: String, private val handler: NativeVersionHandler) : View.OnClickListener {
        override fun onClick(view: View) {
            var handled = false
            if (!url.isBlank()) {
                try {
                    AndroidUtils.openUrl(handler.activity, url)
                    handled = true
                } catch (e: Exception) {
                    DebugUtils.throwWhenDebug(e)
                }
            }
            if (!handled) {
                try {
                    AndroidUtils.openMarket(handler.activity, "cn.nordalin.client")
                } catch (e: Exception) {
                    DebugUtils.throwWhenDebug(e)
                }
            }
        }
    }
}
