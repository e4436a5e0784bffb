package cn.nordalin.client

import android.os.Looper
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** MainActivity as the app builds it, seen from the page's side of the bridge. */
class Page(val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()) {
    private var lastId = 0
    val web get() = activity.webView.webView.view as android.webkit.WebView
    val loaded: String? get() = shadowOf(web).lastLoadedUrl
    val chrome get() = shadowOf(web).webChromeClient

    /** Posts a message as the page does; returns the data of its answer, or null after waitMs. */
    fun call(type: String, data: String? = null, waitMs: Long = 3000): String? {
        activity.webView.webCallObject.postMessage(JSONObject().put("id", "${++lastId}").put("type", type).put("data", data).toString())
        return answer(waitMs)
    }

    fun answer(waitMs: Long = 3000): String? {
        val end = System.currentTimeMillis() + waitMs
        while (true) {
            idle()
            val url = loaded ?: ""
            if (url.startsWith("javascript:(function(){window.sharedBridge.onReceive({id:$lastId,")) {
                return url.substringAfter(",data:").removeSuffix("});})()")
            }
            if (System.currentTimeMillis() > end) return null
            Thread.sleep(5)
        }
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()
