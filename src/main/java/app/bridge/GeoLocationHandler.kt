/*
 * Answers the page's NativeGeoLocation call by reading an action code from its JSON payload.
 * Action "0" starts and "1" stops continuous updates in LocationCache, and "2" replies with the
 * last cached location or an error message.
 */
package app.bridge

import android.content.Context
import app.location.LocationCache
import app.webview.BridgeAction
import app.webview.BridgeMessage
import app.webview.JsBridge
import app.webview.NativeMethod
import org.json.JSONObject
import org.json.JSONTokener

@NativeMethod(name = "NativeGeoLocation")
class GeoLocationHandler(private val context: Context) : BridgeAction() {
    override fun handleRequest(data: BridgeMessage, webCallable: JsBridge) {
        try {
            // A payload that is not a JSON object throws here, and a missing action throws at
            // getString; both land in the catch, which replies with an error.
            val json = JSONTokener(data.data).nextValue() as JSONObject
            // Any other action value does nothing and sends no reply; actions "0" and "1" send
            // none either.
            when (json.getString("action")) {
                "0" -> LocationCache.startContinuous(context)
                "1" -> LocationCache.stopContinuous()
                "2" -> run {
                    val loc = LocationCache.getLastLocation()
                    // Permission is checked before the null and validity checks, so without
                    // permission that error is sent even when a cached location exists.
                    if (!LocationCache.hasLocationPermission(context)) {
                        webCallable.send(data.copy(data = "{err:'无定位权限'}"))
                    }
                    else if (loc == null) {
                        webCallable.send(data.copy(data = "{err:'尚未获取位置信息'}"))
                    }
                    else if (!loc.isValid()) {
                        webCallable.send(data.copy(data = "{err:'定位失败:${loc.getLocType()}'}"))
                    }
                    else {
                        webCallable.send(data.copy(data = "{location:${loc.toJson()}}"))
                    }
                }
            }
        } catch (e: Exception) {
            webCallable.send(data.copy(data = "{err:'未获取到Action'}"))
        }
    }
}
