/*
 * Converts an X5 ConsoleMessage into plain fields: a numeric level, line number, source URL,
 * message text, and a display name and icon. The constructor first collapses the SDK level to one
 * of three codes, then derives the name and icon from that code, so both always match level.
 */
package app.webview

import com.tencent.smtt.export.external.interfaces.ConsoleMessage

/**
 * 控制台消息信息
 */
class ConsoleMessageInfo {

    /**
     * 日志等级
     */
    val level: Int

    /**
     * 日志行号
     */
    val line: Int

    /**
     * 日志的 URL 地址
     */
    val sourceId: String?

    /**
     * 日志消息
     */
    val message: String

    /**
     * 日志等级名称
     */
    val levelName: String

    /**
     * 日志等级图标
     */
    val levelIcon: String

    constructor(consoleMessage: ConsoleMessage) {
        // Only WARNING and ERROR stay distinct; every other SDK level becomes LEVEL_LOG.
        level = when (consoleMessage.messageLevel()) {
            ConsoleMessage.MessageLevel.WARNING -> LEVEL_WARNING
            ConsoleMessage.MessageLevel.ERROR -> LEVEL_ERROR
            else -> LEVEL_LOG
        }
        line = consoleMessage.lineNumber()
        sourceId = consoleMessage.sourceId()
        message = consoleMessage.message()
        levelName = when (level) {
            LEVEL_ERROR -> "ERROR"
            LEVEL_WARNING -> "WARNING"
            else -> "LOG"
        }
        levelIcon = when (level) {
            LEVEL_ERROR -> "❌"
            LEVEL_WARNING -> "⚠"
            else -> "\uD83D\uDD35"
        }
    }

    /**
     * Codes rise with severity, so LOG 0 < WARNING 1 < ERROR 2.
     */
    companion object {
        val LEVEL_LOG = 0
        val LEVEL_WARNING = 1
        val LEVEL_ERROR = 2
    }

}
