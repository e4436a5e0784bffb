/*
 * Replies to the page's HealthData call with the step counter's state. The fields are built
 * without braces, and the braces are added when sending.
 */
package app.bridge

import app.steps.StepCounter
import app.webview.BridgeAction
import app.webview.BridgeMessage
import app.webview.JsBridge
import app.webview.NativeMethod

@NativeMethod(name = "HealthData")
class HealthDataHandler(private val stepInfo: StepCounter) : BridgeAction() {
    override fun handleRequest(data: BridgeMessage, webCallable: JsBridge) {
        // The unregistered case is checked first, so it wins over the no-steps case; both report
        // stepCount 0 with an error.
        val stepResult = when {
            !stepInfo.isRegistered() -> "stepCount:0,err:'不支持计步功能'"
            !stepInfo.hasSteps() -> "stepCount:0,err:'尚未获取到步数'"
            else -> {
                val step = stepInfo.snapshot()
                "stepCount:${step.stepCount},startTimeInterval:${step.startTimeInterval},totalStepCount:${step.totalStepCount}"
            }
        }
        webCallable.send(data.copy(data = "{$stepResult}"))
    }
}
