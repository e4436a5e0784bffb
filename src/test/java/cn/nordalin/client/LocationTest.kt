/*
 * Robolectric tests of the NativeGeoLocation handler. Action '0' starts location updates, '1'
 * stops them and '2' answers the last fix or an error. LocationCache keeps that fix in a static
 * field. So before each test every session is stopped and the field is cleared by reflection,
 * which keeps one test's fix out of the next.
 */
package cn.nordalin.client

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Context
import android.location.Location
import android.location.LocationManager
import app.location.LocationCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

    @Before
    fun forgetTheLastFix() {
        LocationCache.stopAll()
        LocationCache::class.java.getDeclaredField("lastLocation").apply { isAccessible = true }.set(LocationCache, null)
    }

    @Test
    fun continuousFixesAnswerTheLastLocationUntilStopped() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        val page = Page()
        // Before any fix, '2' answers an error instead of a location.
        assertEquals("{err:'尚未获取位置信息'}", page.call("NativeGeoLocation", "{action:'2'}"))
        // Start and stop are posted with waitMs 0, since only the answers to '2' are checked.
        page.call("NativeGeoLocation", "{action:'0'}", 0)
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 31.25; longitude = 121.5 })
        // The simulated GPS fix is delivered through the main looper, so idle() must run before
        // the next query can see it.
        idle()
        assertEquals("{location:{lat:31.25,lng:121.5}}", page.call("NativeGeoLocation", "{action:'2'}"))
        page.call("NativeGeoLocation", "{action:'1'}", 0)
        // Stopping removes every listener from the LocationManager.
        assertTrue(locations.locationUpdateListeners.isEmpty())
    }

    @Test
    fun errorsForNoPermissionFailedFixAndBadData() {
        val page = Page()
        // Without the permission, '2' answers a permission error. Data that is not JSON answers a
        // missing-action error.
        assertEquals("{err:'无定位权限'}", page.call("NativeGeoLocation", "{action:'2'}"))
        assertEquals("{err:'未获取到Action'}", page.call("NativeGeoLocation", "not json"))
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        page.call("NativeGeoLocation", "{action:'0'}", 0)
        // With GPS disabled, the start fails and the stored error carries 62, the value of
        // BDLocation.TypeCriteriaException.
        assertEquals("{err:'定位失败:62'}", page.call("NativeGeoLocation", "{action:'2'}"))
    }
}
