/*
 * Shows the string from the "errinfo" extra as selectable text inside a scroll view.
 */
package com.selsario.foundation

import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView

class ErrorActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val textView = AppCompatTextView(this)
        // A missing extra gives null, which leaves the text empty.
        textView.text = intent.getStringExtra("errinfo")
        val scrollView = ScrollView(this)
        // With WRAP_CONTENT height, long text can grow taller than the screen and the ScrollView
        // scrolls it.
        scrollView.addView(textView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        textView.setTextIsSelectable(true)
        setContentView(scrollView)
    }

}
