package app.locationclient

import com.baidu.location.BDLocation

/**
 * Receives each fix of a LocationSession, or one with an error locType when none can be had.
 */
abstract class LocationListener {
    abstract fun onReceiveLocation(loc: BDLocation?)
}
