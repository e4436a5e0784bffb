/*
 * Robolectric tests of the web bridge. A known message type gets its handler's reply, and an
 * unknown type or a throwing handler comes back as a quoted err string. A handler marked off the
 * UI thread runs on another thread. The back key and exitNativeApp reach the page and the
 * activity, and alert and confirm dialogs settle their JsResult.
 */
package cn.nordalin.client

import android.os.Looper
import android.view.KeyEvent
import android.webkit.JsResult
import androidx.appcompat.app.AlertDialog
import app.webview.CallbackAction
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    @Test
    fun messageReachesItsHandlerAndTheAnswerReachesThePage() {
        val page = Page()
        // The HealthData reply uses unquoted keys and single quotes, so it is matched as an exact
        // string.
        assertEquals("{stepCount:0,err:'不支持计步功能'}", page.call("HealthData"))
        assertEquals("{err:\"no handler for type:Nope\"}", page.call("Nope"))
        // This registers a handler at run time, and it replies only through the bridge's error
        // path.
        page.activity.webView.webCallObject.addCallback(CallbackAction("Boom") { throw IllegalStateException("it's\\\nbad") })
        // The thrown message is it's, a backslash, a newline and bad. The reply JSON-quotes it:
        // the backslash is doubled, the newline becomes \n and the apostrophe stays.
        assertEquals("{err:\"it's\\\\\\nbad\"}", page.call("Boom"))
    }

    @Test
    fun workerThreadHandlerRunsOffTheMainThread() {
        val page = Page()
        val done = CountDownLatch(1)
        var thread: Thread? = null
        // The false argument marks the handler to run off the UI thread.
        page.activity.webView.webCallObject.addCallback(CallbackAction("Work", false) {
            thread = Thread.currentThread()
            done.countDown()
        })
        // The latch, not the call, waits for the handler, for up to three seconds.
        page.call("Work", waitMs = 0)
        assertTrue(done.await(3, TimeUnit.SECONDS))
        // The handler must have run on a thread other than the main looper's.
        assertNotEquals(Looper.getMainLooper().thread, thread)
    }

    @Test
    fun exitAndBackKeyReachTheActivityAndThePage() {
        val page = Page()
        // A full key press, down then up, is dispatched.
        page.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        page.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        idle()
        // The page must receive a javascript: URL that calls its onBackPressed handler.
        assertEquals("javascript:(function(){window.androidJsHandler.onBackPressed();})()", page.loaded)
        // Exiting from the page's side must finish the activity.
        page.activity.webView.webCallObject.exitNativeApp()
        assertTrue(page.activity.isFinishing)
    }

    @Test
    fun alertAndConfirmShowDialogsThatAnswerThePage() {
        val page = Page()
        val confirmed = mutableListOf<JsResult>()
        // Each result's receiver appends it to confirmed. The assertions expect only the alert
        // confirmed by its positive button to appear there.
        val results = List(4) { JsResult { confirmed.add(it) } }
        fun click(button: Int) {
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            idle()
        }
        page.chrome.onJsAlert(page.web, "u", "hello", results[0])
        click(AlertDialog.BUTTON_POSITIVE)
        page.chrome.onJsConfirm(page.web, "u", "sure?", results[1])
        // The confirm dialog's negative button must cancel its result rather than confirm it.
        click(AlertDialog.BUTTON_NEGATIVE)
        page.chrome.onJsConfirm(page.web, "u", "sure?", results[2])
        // Cancelling a dialog, for a confirm and then for an alert, must also cancel its result.
        ShadowDialog.getLatestDialog().cancel()
        page.chrome.onJsAlert(page.web, "u", "hello", results[3])
        ShadowDialog.getLatestDialog().cancel()
        idle()
        // Of the four results, only the first was confirmed, and the other three must report
        // cancellation.
        assertEquals(listOf(results[0]), confirmed)
        assertTrue(results.drop(1).all { shadowOf(it).wasCancelled() })
    }
}
