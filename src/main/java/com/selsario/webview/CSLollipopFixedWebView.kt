/*
 * A WebView subclass whose constructors all pass the context through wrapContext before WebView
 * receives it. It also memoizes findViewById lookups by id in a lazily created map until
 * clearViewCache empties it.
 */
package com.selsario.webview

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.webkit.WebView
import app.webview.wrapContext

class CSLollipopFixedWebView : WebView {
  constructor(context: Context) : super(context.wrapContext())

  constructor(context: Context, attrs: AttributeSet?) : super(context.wrapContext(), attrs)

  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context.wrapContext(), attrs, defStyleAttr)

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context.wrapContext(), attrs, defStyleAttr, defStyleRes)

  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, privateBrowsing: Boolean) : super(context.wrapContext(), attrs, defStyleAttr, privateBrowsing)


  /**
   * Stays null until the first findCachedView call creates it.
   */
  private var viewCache: HashMap<Int, View?>? = null

  fun findCachedView(id: Int): View? {
    if (viewCache == null) viewCache = HashMap()
    // A null result is stored too, but `?:` treats a stored null like a miss, so ids with no view
    // are looked up again on every call.
    return viewCache!![id] ?: findViewById<View>(id).also {
      viewCache!![id] = it
    }
  }
  /**
   * Call this after child views are replaced, or findCachedView keeps returning the old instances.
   */
  fun clearViewCache() {
    viewCache?.clear()
  }
}
