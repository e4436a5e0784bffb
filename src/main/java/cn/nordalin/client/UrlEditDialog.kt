/*
 * Builds, on each call, a dialog for editing the debug console's start URL and reloading with it.
 * The value lives in the shared url holder, so an accepted edit is seen by the next dialog opened.
 */
package cn.nordalin.client

import android.app.Dialog
import android.widget.ScrollView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import app.EasyModifyClient
import dialog.DialogBuilder
import kotlin.jvm.internal.Ref
import org.jetbrains.anko._LinearLayout
import app.wx.WxHelper

internal class UrlEditDialog(var layout: _LinearLayout, var scroll: ScrollView, private var activity: MainActivity, var textView: AppCompatTextView, private var url: Ref.ObjectRef<String>, private var statusBarHeight: Float) : () -> Dialog {
    override fun invoke(): Dialog {
        val editText = AppCompatEditText(layout.context)
        editText.setSingleLine()
        editText.setText(url.element)
        return DialogBuilder(layout.context).setTitle("当前URL:${ url.element }").setView(editText).setPositiveButton("修改", {
            // The edited text is stored first, then getRootUrlFor adds the status bar height and
            // install flag before loading.
            url.element = editText.text.toString()
            activity.webView.loadUrl2(EasyModifyClient.getRootUrlFor(
                    layout.context,
                    url.element,
                    statusBarHeight,
                    WxHelper.isInstalled(layout.context, "YOUR_WX_APP_ID")
            ))
        }).setNegativeButton().build()
    }

}
