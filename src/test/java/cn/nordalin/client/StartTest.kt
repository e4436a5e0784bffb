/*
 * Robolectric tests of startup. LaunchActivity asks for location and starts a fix, then opens
 * MainActivity after a delay or through a denial dialog. On first start after a new web version,
 * MainActivity clears the WebView cache and loads the root URL with query parameters. Its
 * lifecycle pauses and resumes step counting, the WebView and location. LaunchActivity.firstLaunch
 * is a static shared by tests, so each test that depends on it sets it first.
 */
package cn.nordalin.client

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Context
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.LocationManager
import android.webkit.WebSettings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = RuntimeEnvironment.getApplication()
    private val locationManager get() = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

    @Test
    fun grantedLocationStartsAFixAndOpensMainAfterTheFirstLaunchDelay() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        // firstLaunch outlives a test, so it is set here instead of relied on; true is the case
        // whose delay the 1.5 seconds below covers.
        LaunchActivity.firstLaunch = true
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        // With location granted, creating the screen registers one GPS listener at once, before
        // any delay.
        assertEquals(1, locationManager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size)
        // Nothing is started yet, since MainActivity opens only once the looper passes the delay.
        assertNull(shadowOf(launch).nextStartedActivity)
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS)
        assertEquals(MainActivity::class.java.name, shadowOf(launch).nextStartedActivity.component!!.className)
        // The launch screen also finishes when it opens MainActivity.
        assertTrue(launch.isFinishing)
    }

    @Test
    fun deniedLocationShowsADialogWhoseNegativeButtonGoesOn() {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        val perms = arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        // Without a grant, the screen requests fine and then coarse location, under request code
        // 1.
        assertEquals(perms.toList(), shadowOf(launch).lastRequestedPermission.requestedPermissions.toList())
        launch.onRequestPermissionsResult(1, perms, intArrayOf(PERMISSION_DENIED, PERMISSION_DENIED))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The denial dialog's title text is read from appcompat's alertTitle view.
        assertEquals("权限被拒绝", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        // The negative button goes on to MainActivity, and idle() runs the start it posts.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(MainActivity::class.java.name, shadowOf(launch).nextStartedActivity.component!!.className)
    }

    @Test
    fun mainLoadsTheRootUrlAndClearsTheCacheOnceForANewWebVersion() {
        // The server must listen on localhost:8080, the address the app asks. use shuts it down at
        // the end of the block, so only GET /version is served.
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("v2\n"))
            server.start(InetAddress.getByName("localhost"), 8080)
            // With firstLaunch false, building LaunchActivity alone sends GET /version.
            LaunchActivity.firstLaunch = false
            Robolectric.buildActivity(LaunchActivity::class.java).setup()
            assertEquals("/version", server.takeRequest(3, TimeUnit.SECONDS)!!.path)
            val prefs = app.getSharedPreferences("web_version", 0)
            // The answer is stored asynchronously, so this polls up to about three seconds for the
            // latest key in web_version.
            for (i in 0..300) if (!prefs.contains("latest")) Thread.sleep(10)
        }
        val page = Page()
        // The root URL carries the status-bar height and whether WeChat is installed, and here
        // those are 24.0 and false.
        assertEquals("http://localhost:8080/?statusBarHeight=24.0&wxInstalled=false", shadowOf(page.web).lastLoadedUrl)
        // The first MainActivity after a new latest version clears the cache and records v2 as the
        // old version. A second Page then finds the two equal and does not clear it.
        assertTrue(shadowOf(page.web).wasClearCacheCalled())
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.web.settings.mixedContentMode)
        assertEquals("v2", getOldVersion(app))
        assertFalse(shadowOf(Page().web).wasClearCacheCalled())
    }

    @Test
    fun lifecycleReachesStepsWebViewAndLocation() {
        // A step-counter sensor has to exist before MainActivity starts, so that there is a sensor
        // to register on.
        val sensors = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER))
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val page = Page(controller.get())
        page.call("NativeGeoLocation", "{action:'0'}", 0)
        // The step listener is registered after setup.
        assertEquals(1, sensors.listeners.size)
        // Pausing unregisters steps and pauses the WebView.
        controller.pause()
        assertTrue(sensors.listeners.isEmpty() && shadowOf(page.web).wasOnPauseCalled())
        controller.stop()
        // Six minutes pass while stopped, and restarting must then add exactly one GPS location
        // request.
        ShadowLooper.idleMainLooper(6, TimeUnit.MINUTES)
        val requests = locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).size
        controller.restart().start().resume()
        assertEquals(requests + 1, locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).size)
        assertTrue(sensors.listeners.size == 1 && shadowOf(page.web).wasOnResumeCalled())
        // Destroying drops the step listener and the WebView. It also leaves no location listener,
        // including the one from the fix started through the page.
        controller.pause().stop().destroy()
        assertTrue(sensors.listeners.isEmpty() && shadowOf(page.web).wasDestroyCalled())
        assertTrue(locationManager.getLocationUpdateListeners().isEmpty())
    }
}
