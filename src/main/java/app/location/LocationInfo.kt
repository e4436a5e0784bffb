/*
 * Immutable snapshot of one location callback that copies the coordinates and fix type and stamps
 * it with elapsed realtime at construction; LocationCache compares this stamp against its
 * freshness window.
 */
package app.location

import android.os.SystemClock
import app.util.DebugUtils
import com.baidu.location.BDLocation

private const val KEY_LATITUDE = "lat"
private const val KEY_LONGITUDE = "lng"
private const val TAG_LOCATION = "baidulocation_newloc"

class LocationInfo(bdLoc: BDLocation) {

    private val latitude: Double
    private val longitude: Double
    private val locType: Int
    private val valid: Boolean
    private val timestamp: Long

    init {
        this.timestamp = SystemClock.elapsedRealtime()
        latitude = bdLoc.latitude
        longitude = bdLoc.longitude
        locType = bdLoc.locType
        // Only GPS and network fix types count as valid; every other type leaves valid false.
        valid = locType == BDLocation.TypeGpsLocation || locType == BDLocation.TypeNetWorkLocation
        DebugUtils.logDebug(TAG_LOCATION, "type=$locType, loc=${toJson()}")
    }

    fun toJson(latitudeKey: String = KEY_LATITUDE, longitudeKey: String = KEY_LONGITUDE): String {
        // Produces, for example, {lat:39.9,lng:116.4}, with the keys unquoted.
        return "{$latitudeKey:$latitude,$longitudeKey:$longitude}"
    }

    fun getLatitude(): Double = latitude

    fun getLongitude(): Double = longitude

    fun getLocType(): Int = locType

    fun getTimestamp(): Long = timestamp

    fun isValid(): Boolean = valid
}
