// Stand-in for Baidu's location SDK class LocationClientOption (not served): a plain holder of a session's options.
package com.baidu.location

class LocationClientOption {
    var isOpenGps = false
    var scanSpan = 0
    private var coorType = ""

    fun setCoorType(coorType: String) {
        this.coorType = coorType
    }
}
