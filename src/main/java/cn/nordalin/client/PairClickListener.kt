/*
 * Click listener that runs the second element of a label-action pair as a no-arg function.
 */
package cn.nordalin.client

import android.view.View

internal class PairClickListener(private val pair: Pair<*, *>) : View.OnClickListener {
    override fun onClick(view: View?) {
        (pair.second as () -> Unit)()
    }
}
