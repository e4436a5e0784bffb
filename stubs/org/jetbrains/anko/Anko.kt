// Stand-in for Anko (org.jetbrains.anko, not served): the helpers this app calls.
package org.jetbrains.anko

import android.content.Context
import android.widget.LinearLayout

/** The colour with full alpha. */
val Int.opaque: Int
    get() = this or 0xff000000.toInt()

fun Context.px2dip(px: Int): Float = px.toFloat() / resources.displayMetrics.density

open class _LinearLayout(ctx: Context) : LinearLayout(ctx)
