/*
 * Keeps one process-wide cached location, fed by two sessions: a one-shot session that stops after
 * its first callback and a continuous session that polls every 10 seconds. Both listeners write to
 * the same lastLocation. A valid fix always replaces it, but an invalid fix is stored only when
 * nothing is cached yet. Each start call does nothing without a location permission or while its
 * session already exists, so a session must be stopped before it can be started again.
 * refreshContinuous forces a request only after five minutes have passed since the last start or
 * forced request.
 */
package app.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.os.SystemClock
import android.util.Log
import app.locationclient.LocationListener
import app.locationclient.LocationSession
import app.util.DebugUtils
import com.baidu.location.BDLocation
import com.baidu.location.LocationClientOption
import pub.devrel.easypermissions.EasyPermissions

/**
 * Freshness window in milliseconds: while the cached fix is younger than 3 minutes (180000 ms),
 * startSingleShot makes no new request.
 */
private const val WIFI_PASSIVE_INTERVAL_SINGLE = 3 * 60 * 1000L
/**
 * Minimum gap in milliseconds between forced requests on the continuous session: 5 minutes (300000
 * ms).
 */
private const val WIFI_PASSIVE_INTERVAL_ALL = 5 * 60 * 1000L
private const val TAG_PERMISSION = "baidulocation_permision"

@SuppressLint("StaticFieldLeak")
object LocationCache {
    private var singleClient: LocationSession? = null
    private var continuousClient: LocationSession? = null
    private var lastLocation: LocationInfo? = null
    /**
     * Elapsed realtime of the last continuous start or forced request; it stays 0 until
     * startContinuous runs.
     */
    private var lastRefreshTime = 0L

    fun startSingleShot(context: Context) {
        // For example, a fix taken 120000 ms ago is under 180000 ms, so no session starts.
        lastLocation?.let { last ->
            if (SystemClock.elapsedRealtime() - last.getTimestamp() < WIFI_PASSIVE_INTERVAL_SINGLE) return
        }

        if (!hasLocationPermission(context)) return
        // An active one-shot session blocks a second one until its callback clears this slot.
        if (singleClient != null) return

        val client = LocationSession(context)
        client.registerLocationListener(object : LocationListener() {
            override fun onReceiveLocation(loc: BDLocation?) {
                loc?.let {
                    val info = LocationInfo(it)
                    // If the new fix is invalid and a fix is already cached, the old one is kept;
                    // otherwise the new fix is stored.
                    lastLocation?.takeIf { !info.isValid() } ?: run { lastLocation = info }
                    // Stops on the first non-null callback and clears the slot so that a later
                    // startSingleShot can create a fresh session.
                    client.stop()
                    singleClient = null
                }
            }
        })

        val option = LocationClientOption().apply {
            isOpenGps = true
            setCoorType("bd09ll")
        }
        client.setLocOption(option)
        client.start()
        singleClient = client
    }

    fun startContinuous(context: Context) {
        if (!hasLocationPermission(context)) return
        if (continuousClient != null) return

        val client = LocationSession(context)
        client.registerLocationListener(object : LocationListener() {
            override fun onReceiveLocation(loc: BDLocation?) {
                loc?.let {
                    val info = LocationInfo(it)
                    lastLocation?.takeIf { !info.isValid() } ?: run { lastLocation = info }
                }
            }
        })

        val option = LocationClientOption().apply {
            // Polls every 10000 ms, independently of refreshContinuous.
            scanSpan = 10000
            isOpenGps = true
            setCoorType("bd09ll")
        }
        client.setLocOption(option)
        client.start()
        lastRefreshTime = SystemClock.elapsedRealtime()
        continuousClient = client
    }

    fun refreshContinuous() {
        continuousClient?.let { client ->
            val now = SystemClock.elapsedRealtime()
            // With a 300000 ms gap, a call made 200000 ms after the last request does nothing,
            // while one made at 301000 ms forces a request and restarts the timer.
            if (now - lastRefreshTime > WIFI_PASSIVE_INTERVAL_ALL) {
                client.requestLocation()
                lastRefreshTime = now
            }
        }
    }

    fun stopContinuous() {
        continuousClient?.stop()
        continuousClient = null
    }

    fun stopAll() {
        singleClient?.stop()
        singleClient = null
        continuousClient?.stop()
        continuousClient = null
    }

    fun getLastLocation(): LocationInfo? = lastLocation

    fun hasLocationPermission(context: Context): Boolean {
        // Either fine or coarse location permission is enough to start a session.
        return EasyPermissions.hasPermissions(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
                EasyPermissions.hasPermissions(context, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    fun logPermissions(context: Context) {
        if (DebugUtils.getDebugEnabled()) {
            Log.d("cscscs_$TAG_PERMISSION", "\n===Log begin: $TAG_PERMISSION===>\n" +
                    "ACCESS_FINE_LOCATION=${EasyPermissions.hasPermissions(context, Manifest.permission.ACCESS_FINE_LOCATION)}, " +
                    "ACCESS_COARSE_LOCATION=${EasyPermissions.hasPermissions(context, Manifest.permission.ACCESS_COARSE_LOCATION)}" +
                    "\n<===Log end===")
        }
    }
}
