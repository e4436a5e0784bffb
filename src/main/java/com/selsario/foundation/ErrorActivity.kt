package com.selsario.foundation

import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView

/**
 * Shows the "errinfo" extra as selectable, scrollable text; a missing extra leaves it blank.
 */
class ErrorActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val textView = AppCompatTextView(this)
        textView.text = intent.getStringExtra("errinfo")
        val scrollView = ScrollView(this)
        // -1 and -2 mean MATCH_PARENT width and WRAP_CONTENT height, so long text scrolls.
        scrollView.addView(textView, FrameLayout.LayoutParams(-1, -2))
        textView.setTextIsSelectable(true)
        setContentView(scrollView)
    }

}
