package app.locationclient

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.baidu.location.BDLocation
import com.baidu.location.LocationClientOption

/**
 * Asks the device's LocationManager for fixes and hands each to the listener as a BDLocation.
 * The GPS provider is used when the option opens GPS, else the network provider; fixes repeat
 * every scanSpan ms when it is set, otherwise one fix is asked for.
 */
@SuppressLint("MissingPermission")
class LocationSession(context: Context) : android.location.LocationListener {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private var listener: LocationListener? = null
    private var option = LocationClientOption()

    // One-off fixes have their own listener, so they don't replace the periodic request.
    private val single = android.location.LocationListener { onLocationChanged(it) }

    private val provider: String
        get() = if (option.isOpenGps) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER

    fun registerLocationListener(listener: LocationListener) {
        this.listener = listener
    }

    fun setLocOption(option: LocationClientOption) {
        this.option = option
    }

    fun start() {
        request(option.scanSpan.toLong())
    }

    fun requestLocation() {
        request(0)
    }

    fun stop() {
        manager.removeUpdates(this)
        manager.removeUpdates(single)
    }

    @Suppress("DEPRECATION")
    private fun request(interval: Long) {
        try {
            check(manager.isProviderEnabled(provider)) { "provider $provider disabled" }
            if (interval > 0) {
                manager.requestLocationUpdates(provider, interval, 0f, this, Looper.getMainLooper())
            } else {
                manager.requestSingleUpdate(provider, single, Looper.getMainLooper())
            }
        } catch (e: Exception) {
            // No provider can answer: the listener still gets one callback, with an error type.
            listener?.onReceiveLocation(BDLocation().apply { locType = BDLocation.TypeCriteriaException })
        }
    }

    override fun onLocationChanged(location: Location) {
        listener?.onReceiveLocation(BDLocation().apply {
            latitude = location.latitude
            longitude = location.longitude
            locType = if (location.provider == LocationManager.GPS_PROVIDER) BDLocation.TypeGpsLocation else BDLocation.TypeNetWorkLocation
        })
    }
}
