package app.steps

/**
 * One reading of the step counter against the baseline of the last snapshot (-1 when never saved).
 */
class StepData(private val steps: Long, private val eventTime: Long, var lastSteps: Long, var lastTime: Long) {
    var stepCount = 0L
    var startTimeInterval = 0L
    var totalStepCount = 0L

    /**
     * Counts from the baseline, then makes this reading the next baseline. Without a baseline, or
     * with a reading below it (the device restarted), the count starts over from this reading.
     */
    fun update() {
        if (lastSteps < 0 || lastTime < 0 || steps < lastSteps || eventTime < lastTime) {
            lastSteps = steps
            lastTime = eventTime
        }
        stepCount = steps - lastSteps
        startTimeInterval = eventTime - lastTime
        totalStepCount = steps
        lastSteps = steps
        lastTime = eventTime
    }
}
