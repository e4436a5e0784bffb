/*
 * Wraps AlertDialog.Builder so each setter returns this wrapper for chaining. Button setters take
 * no-argument lambdas instead of click listeners.
 */
package dialog

import android.app.Dialog
import android.content.Context
import android.view.View
import androidx.appcompat.app.AlertDialog

/**
 * An AlertDialog builder whose buttons run plain actions.
 */
class DialogBuilder(context: Context) {
    /**
     * All settings accumulate here, so they must be set before build or show.
     */
    private val builder = AlertDialog.Builder(context)

    fun setTitle(title: String) = apply { builder.setTitle(title) }

    fun setMessage(message: String) = apply { builder.setMessage(message) }

    fun setView(view: View) = apply { builder.setView(view) }

    fun setPositiveButton(text: String, action: () -> Unit) = apply {
        builder.setPositiveButton(text) { _, _ -> action() }
    }

    /**
     * By default this is a "取消" button whose action does nothing beyond the dialog's own
     * dismissal.
     */
    fun setNegativeButton(text: String = "取消", action: () -> Unit = {}) = apply {
        builder.setNegativeButton(text) { _, _ -> action() }
    }

    fun build(): Dialog = builder.create()

    /**
     * Unlike build, this also displays the dialog it creates.
     */
    fun show(): Dialog = builder.show()
}
