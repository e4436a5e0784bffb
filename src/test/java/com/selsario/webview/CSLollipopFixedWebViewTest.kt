/*
 * Checks that CSLollipopFixedWebView builds from the application context and that its view cache
 * keeps a child by id after removal until clearViewCache.
 */
package com.selsario.webview

import android.view.View
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CSLollipopFixedWebViewTest {
    @Test
    fun buildsWithAWrappedContextAndFindsCachedChildren() {
        val webView = CSLollipopFixedWebView(RuntimeEnvironment.getApplication(), null)
        val child = View(webView.context).apply { id = 42 }
        webView.addView(child)
        assertSame(child, webView.findCachedView(42))
        webView.removeView(child)
        assertSame(child, webView.findCachedView(42))
        webView.clearViewCache()
        assertSame(null, webView.findCachedView(42))
    }
}
