// Stand-in for Baidu's location SDK class BDLocation (not served): a plain holder of one fix, filled by app.locationclient.LocationSession.
package com.baidu.location

class BDLocation {
    var latitude = 0.0
    var longitude = 0.0
    var locType = 0

    companion object {
        const val TypeGpsLocation = 61
        const val TypeCriteriaException = 62
        const val TypeNetWorkLocation = 161
    }
}
