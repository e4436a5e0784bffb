/*
 * Builds the web app's start URL from the root_url string resource by appending the status-bar
 * height and an installed flag as query parameters.
 */
package app

import android.content.Context
import android.net.Uri
import cn.nordalin.client.R

object EasyModifyClient {
    /**
     * For example, with a height of 24.0 and false the query becomes
     * statusBarHeight=24.0&wxInstalled=false, added after any query the resource already has.
     */
    fun getRootUrl(context: Context, statusBarHeight: Float, wxInstalled: Boolean): String =
        getRootUrlFor(context, context.getString(R.string.root_url), statusBarHeight, wxInstalled)

    /**
     * Adds the status-bar height (dp) and whether WeChat is installed to the URL's query.
     */
    @Suppress("UNUSED_PARAMETER")
    fun getRootUrlFor(context: Context, url: String, statusBarHeight: Float, wxInstalled: Boolean): String =
        Uri.parse(url).buildUpon()
            .appendQueryParameter("statusBarHeight", statusBarHeight.toString())
            .appendQueryParameter("wxInstalled", wxInstalled.toString())
            .build().toString()
}
