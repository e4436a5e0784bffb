/*
 * On API 17 and above, builds a context through createConfigurationContext with a fresh
 * Configuration. On older versions it returns the receiver unchanged. wrapContext just delegates
 * here.
 */
package app.webview

import android.content.Context
import android.content.res.Configuration
import android.os.Build

fun Context.wrapContext(): Context = this.createConfigContext()

/**
 * 创建配置上下文
 */
@Suppress("DEPRECATION")
fun Context.createConfigContext(): Context {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        createConfigurationContext(Configuration())
    }else{
        this
    }
}
