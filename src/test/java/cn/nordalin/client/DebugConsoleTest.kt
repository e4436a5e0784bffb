/*
 * Tests the debug console shown in debuggable builds, the plain layout of release builds and the
 * debug crash handler. debugBuild sets FLAG_DEBUGGABLE and runs App.onCreate again, so DebugUtils
 * and the handler pick up the flag. The @After method puts back the handler captured when the test
 * was built, because onCreate replaces a process-wide default.
 */
package cn.nordalin.client

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.util.DebugUtils
import com.selsario.foundation.ErrorActivity
import com.selsario.webview.CSWebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DebugConsoleTest {
    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * This is captured before any debugBuild replaces the handler.
     */
    private val handlerBefore = Thread.getDefaultUncaughtExceptionHandler()

    @After
    fun restoreHandler() = Thread.setDefaultUncaughtExceptionHandler(handlerBefore)

    /** Starts the app again as a debuggable build. */
    private fun debugBuild() {
        // The flag is set before onCreate runs, because DebugUtils.init reads it there.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        // onCreate runs again on the existing application, so the crash handler is installed with
        // the flag set.
        app.onCreate()
    }

    @Test
    fun consoleShowsThePagesLogAndItsButtonsWork() {
        debugBuild()
        val page = Page()
        // In a debug build the content's first child is a group that holds the button row at index
        // 0 and the console ScrollView at index 2.
        val root = page.activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val buttons = root.getChildAt(0) as ViewGroup
        val console = root.getChildAt(2) as ScrollView
        // This picks a button by its exact label, and first throws if no button matches.
        fun click(label: String) = (0 until buttons.childCount).map { buttons.getChildAt(it) as Button }.first { it.text == label }.performClick()

        page.chrome.onConsoleMessage(ConsoleMessage("boom", "page.js", 3, ConsoleMessage.MessageLevel.ERROR))
        val text = (console.getChildAt(0) as TextView).text as Spanned
        assertTrue(text.contains("ERROR@page.js:[3]\nboom"))
        // An ERROR message gets exactly one foreground colour span, 0xffff0006.
        assertEquals(0xffff0006.toInt(), text.getSpans(0, text.length, ForegroundColorSpan::class.java).single().foregroundColor)

        click("刷新")
        assertEquals(1, shadowOf(page.web).reloadInvocations)
        // The cookie is set first so that hasCookies shows whether "清缓存" removed it.
        CookieManager.getInstance().setCookie("http://localhost/", "a=1")
        click("清缓存")
        // "清缓存" must clear the cache including disk files and also remove cookies.
        assertTrue(shadowOf(page.web).didClearCacheIncludeDiskFiles() && !CookieManager.getInstance().hasCookies())
        click("版本")
        // "版本" loads a script whose text holds the version code and name.
        assertTrue(page.loaded!!.contains("VERSION_CODE:5, VERSION_NAME:1.0"))
        click("控制台")
        assertEquals(View.GONE, console.visibility)
        // "控制台" toggles the console: the first press hides it and the second shows it again.
        click("控制台")
        assertEquals(View.VISIBLE, console.visibility)
        click("URL")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        findEdit(dialog.window!!.decorView)!!.setText("http://localhost:9000/app")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The entered URL is loaded with the same query parameters getRootUrlFor appends: a height
        // of 24.0 and false.
        assertEquals("http://localhost:9000/app?statusBarHeight=24.0&wxInstalled=false", page.loaded)
    }

    /**
     * This searches the view tree depth first and returns the first EditText, or null when there
     * is none.
     */
    private fun findEdit(view: View): EditText? = view as? EditText
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findEdit(group.getChildAt(it)) } }

    @Test
    fun releaseBuildShowsTheWebViewAlone() {
        val page = Page()
        // Without debugBuild the content's only root is the CSWebView, and no console-log callback
        // is set.
        assertTrue(page.activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) is CSWebView)
        assertNull(page.activity.webView.onConsoleLog)
    }

    @Test
    fun uncaughtExceptionInDebugOpensErrorActivityWithItsTrace() {
        debugBuild()
        // The handler is called directly instead of throwing, so the test thread keeps running.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("kaboom"))
        // This takes the intent the handler started from the application context.
        val intent: Intent = shadowOf(app).nextStartedActivity
        // ErrorActivity built from that intent must show the trace in a selectable TextView inside
        // a ScrollView, starting with the exception's toString.
        val error = Robolectric.buildActivity(ErrorActivity::class.java, intent).setup().get()
        val text = (error.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ScrollView).getChildAt(0) as TextView
        assertTrue(text.text.startsWith("java.lang.IllegalStateException: kaboom") && text.isTextSelectable)
    }
}
