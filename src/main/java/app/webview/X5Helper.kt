/*
 * Starts the X5 browser core and prepares an activity window for web content. initX5 applies the
 * speedy class loader setting and then starts environment init. The core-ready callback sets the
 * global x5Ready flag. The view-init result is ignored, so x5Ready reflects only core init,
 * whether or not X5 views succeed.
 */
package app.webview

import android.app.Activity
import android.content.Context
import android.graphics.PixelFormat
import android.view.WindowManager
import com.tencent.smtt.export.external.TbsCoreSettings
import com.tencent.smtt.sdk.QbSdk

var x5Ready = false

fun initX5(context: Context) {
    val map = mutableMapOf<String, Any?>(TbsCoreSettings.TBS_SETTINGS_USE_SPEEDY_CLASSLOADER to true)
    // Settings go in before initX5Environment so the core loads with them.
    QbSdk.initTbsSettings(map)
    QbSdk.initX5Environment(context, object : QbSdk.PreInitCallback {
        override fun onViewInitFinished(success: Boolean) { //x5内核初始化完成的会调，success-true表示X5初始化成功，success-false表示X5初始化失败使用系统内核
        }

        override fun onCoreInitFinished() { //内核初始化完成的会调
            x5Ready = true
        }
    })
}

fun configureWindow(activity: Activity) {
    //设置透明
    activity.window.setFormat(PixelFormat.TRANSLUCENT)
    //softInputMode可以设置adjustResize和adjustPan两种模式
    activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
}
