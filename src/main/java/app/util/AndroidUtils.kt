/*
 * Opens system screens from an activity through implicit intents: a URL viewer, a package's
 * app-store page and this app's settings page. Each call starts the target at once, and
 * startActivity throws ActivityNotFoundException when nothing handles the intent.
 */
package app.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings

object AndroidUtils {
    fun openUrl(activity: Activity, url: String) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    fun openMarket(activity: Activity, packageName: String) {
        // The market scheme resolves only where some installed app registers for it.
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
    }

    /**
     * Opens this app's page in the system settings; the activity gets requestCode back on return.
     */
    fun openAppSettings(activity: Activity, requestCode: Int) {
        // The package URI names this app, so the screen shown is its own details page.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
        activity.startActivityForResult(intent, requestCode)
    }
}
