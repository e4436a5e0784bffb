/*
 * Receives each console message from the web view and appends it to a text view. Each entry is a
 * header with the level icon and the current time, then a block with level, source, line and
 * message, tinted for errors and warnings.
 */
package cn.nordalin.client

import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import androidx.appcompat.widget.AppCompatTextView
import java.text.SimpleDateFormat
import org.jetbrains.anko.opaque
import app.webview.ConsoleMessageInfo

internal class ConsoleLogListener(var textView: AppCompatTextView, var consoleLogFormat: SimpleDateFormat) :
    (ConsoleMessageInfo) -> Unit {
    override fun invoke(info: ConsoleMessageInfo) {
        textView.append(info.levelIcon + consoleLogFormat.format(System.currentTimeMillis()))
        val content = """
                    |
                    |${info.levelName}@${info.sourceId}:[${info.line}]
                    |${info.message}
                    |
                """.trimMargin()
        textView.append(
            when (info.level) {
                ConsoleMessageInfo.LEVEL_ERROR -> SpannableString(content).apply {
                    // INCLUSIVE_EXCLUSIVE keeps text appended after this block, such as the next
                    // entry, from picking up the color.
                    setSpan(
                        ForegroundColorSpan(0xff0006.opaque),
                        0,
                        length,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                }
                ConsoleMessageInfo.LEVEL_WARNING -> SpannableString(content).apply {
                    setSpan(
                        ForegroundColorSpan(0xbbbb23.opaque),
                        0,
                        length,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                }
                else -> content
            }
        )
    }

}
