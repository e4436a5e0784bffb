/*
 * Robolectric test of the HealthData handler, which answers steps counted from the cumulative
 * step-counter total since a stored baseline and the time since it. Events are pushed through the
 * SensorManager shadow after the looper clock moves, and the baseline is shared across pages.
 */
package cn.nordalin.client

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class StepsTest {
    private val sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager)

    private fun step(sensor: Sensor, total: Float) {
        // Moving the clock one second before each event fixes the interval, giving 1000 ms between
        // the 100 and 130 readings.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(total)).build())
    }

    @Test
    fun healthDataReportsStepsSinceTheLastSnapshot() {
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)
        sensors.addSensor(sensor)
        val page = Page()
        // Before any event there is no total, so stepCount is 0 and an error is added.
        assertEquals("{stepCount:0,err:'尚未获取到步数'}", page.call("HealthData"))
        step(sensor, 100f)
        // The first total, 100, becomes the baseline, giving 0 steps and 0 ms.
        assertEquals("{stepCount:0,startTimeInterval:0,totalStepCount:100}", page.call("HealthData"))
        step(sensor, 130f)
        // 130 − 100 = 30 steps, 1000 ms after the baseline.
        assertEquals("{stepCount:30,startTimeInterval:1000,totalStepCount:130}", page.call("HealthData"))
        // The baseline outlives the step counter; a total below it (a restart) starts over.
        val next = Page()
        step(sensor, 150f)
        // 150 − 130 = 20, so the baseline now stands at the last answered total, 130, not at 100.
        // The interval is matched only as digits.
        assertTrue(next.call("HealthData")!!.matches(Regex("\\{stepCount:20,startTimeInterval:\\d+,totalStepCount:150}")))
        step(sensor, 10f)
        // 10 lies below the baseline, so both counts restart from it instead of going negative.
        assertEquals("{stepCount:0,startTimeInterval:0,totalStepCount:10}", next.call("HealthData"))
    }
}
