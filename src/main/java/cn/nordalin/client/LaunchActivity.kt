/*
 * Entry screen that obtains location permission, starts a one-shot location fetch and then opens
 * MainActivity and finishes itself. Each path ends in the shared jump Runnable: onCreate runs or
 * schedules it, or asks for permissions. The permission result then jumps, or shows a dialog that
 * asks again or opens app settings. Returning from any started activity lands in onActivityResult,
 * which jumps.
 */
package cn.nordalin.client

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.location.LocationCache
import app.util.AndroidUtils
import com.selsario.foundation.getMainHandler
import dialog.DialogBuilder
import pub.devrel.easypermissions.EasyPermissions

class LaunchActivity : Activity() {

    /**
     * Jumps on any result, whether or not permission was granted in settings.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        //返回后直接跳转.
        jump.run()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fetchWebVersion(applicationContext)
        LocationCache.logPermissions(this)
        if (EasyPermissions.hasPermissions(this, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)) {
            LocationCache.startSingleShot(applicationContext)
            // firstLaunch sits in the companion, so it outlives this activity within the process;
            // only the first entry gets the 1500 ms delay.
            if (firstLaunch) {
                firstLaunch = false
                //首次启动延时1.5秒跳转
                getMainHandler().postDelayed(jump, 1500)
            } else {
                //直接跳转
                jump.run()
            }
        } else {
            EasyPermissions.requestPermissions(this, "定位", 1, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Checks each requested permission again instead of reading grantResults, keeping those
        // still not held.
        val permissionsList = ArrayList<String>()
        for (permission in permissions) {
            val granted = EasyPermissions.hasPermissions(this, permission)
            if (!granted) permissionsList.add(permission)
        }

        if (permissionsList.isNotEmpty()) {
            DialogBuilder(this)
                    .setTitle("权限被拒绝")
                    .setMessage("应用部分功能需要位置信息")
                    .setPositiveButton("去授权") {
                        // Once a permission is permanently denied, the system prompt no longer
                        // appears, so only app settings can grant it.
                        val isForbidden: Boolean = EasyPermissions.somePermissionPermanentlyDenied(this, permissionsList)
                        if (isForbidden) {
                            AndroidUtils.openAppSettings(this, 1)
                        } else {
                            EasyPermissions.requestPermissions(this, "定位", 1, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
                        }
                    }.setNegativeButton {
                        // Declining still proceeds to MainActivity, just without location.
                        jump.run()
                    }.show()
        } else {
            LocationCache.startSingleShot(applicationContext)
            jump.run()
        }

    }

    override fun onDestroy() {
        // Drops a pending delayed jump so it cannot start MainActivity after this activity is
        // destroyed.
        getMainHandler().removeCallbacks(jump)
        super.onDestroy()
    }

    /**
     * lazy yields one Runnable instance, so removeCallbacks matches the one that was posted.
     */
    private val jump: Runnable by lazy {
        Runnable {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    companion object {
        var firstLaunch = true
    }
}
