/*
 * Runs as a Robolectric test but asserts nothing. It follows the launcher intent through the
 * permission prompt and the launch delay. Then it builds the activity started next and prints the
 * class names, the loaded URL and the bridge's registered handler names. Granting must come before
 * idling the looper, since the next activity is only read afterwards.
 */
package cn.nordalin.client

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import com.selsario.webview.CSWebCallObject
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The start command (see README), not a test: launches the app as the launcher does, grants what
 * it asks for, follows it into MainActivity and prints what the screen loaded.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    /**
     * Builds whichever activity class the intent names, passing the intent along. The cast is
     * unchecked because the class comes from a string.
     */
    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val launch = start(launcher)
        // lastRequestedPermission is null when the launch screen asked for nothing, and then this
        // block is skipped.
        shadowOf(launch).lastRequestedPermission?.let { asked ->
            println("grants ${asked.requestedPermissions.joinToString()}")
            shadowOf(app).grantPermissions(*asked.requestedPermissions)
            // Granting in the shadow and then answering with PERMISSION_GRANTED for every entry
            // reproduces a user accepting each prompt.
            launch.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PERMISSION_GRANTED })
        }
        // 1.5 seconds of main-looper time lets the launch screen's delayed start of the next
        // activity run.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS)
        val next = shadowOf(launch).nextStartedActivity
        val main = start(next) as MainActivity
        // callbacks is a private field of CSWebCallObject, read by reflection to list the handler
        // names the page can call.
        val handlers = CSWebCallObject::class.java.getDeclaredField("callbacks").apply { isAccessible = true }
        println("${launcher.component!!.className} -> ${next.component!!.className}")
        println("loaded: ${Page(main).loaded}")
        println("handlers: ${(handlers.get(main.webView.webCallObject) as Map<*, *>).keys}")
    }
}
