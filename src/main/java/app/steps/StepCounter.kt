/*
 * Tracks the latest reading of the device step-counter sensor and saves a derived snapshot in
 * private shared preferences. The constructor only looks up the sensor and sets registered when
 * one exists. The listener is attached only by resume and detached by pause or reset, and reset
 * also drops the sensor. Each sensor event overwrites steps and eventTime. snapshot pairs these
 * with the previously stored values, lets StepData update, then writes back its lastSteps and
 * lastTime.
 */
package app.steps

import android.content.Context
import android.content.SharedPreferences
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.SystemClock

private const val PREF_NAME = "step_info"

class StepCounter(context: Context) : SensorEventListener {
    /**
     * -1 means no reading yet, which hasSteps checks for.
     */
    private var steps: Long = -1
    private var eventTime: Long = 0
    private val prefs: SharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    private var sensorManager: SensorManager? = null
    private var stepSensor: Sensor? = null
    private var registered = false

    fun setSteps(steps: Long) {
        this.steps = steps
    }

    fun setEventTime(eventTime: Long) {
        this.eventTime = eventTime
    }

    fun getSteps(): Long = steps

    fun getEventTime(): Long = eventTime

    fun isRegistered(): Boolean = registered

    fun reset() {
        sensorManager?.unregisterListener(this)
        registered = false
        sensorManager = null
        stepSensor = null
    }

    fun pause() {
        // registered stays true after pause, so a later resume can attach the listener again.
        if (registered) {
            sensorManager?.unregisterListener(this)
        }
    }

    fun resume() {
        if (registered) {
            sensorManager?.registerListener(this, stepSensor, SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    fun hasSteps(): Boolean = steps >= 0

    fun snapshot(): StepData {
        // -1 marks a missing stored value under either preference key.
        val data = StepData(steps, eventTime, prefs.getLong("stepLast", -1), prefs.getLong("stepLastTime", -1))
        data.update()
        prefs.edit().apply {
            putLong("stepLast", data.lastSteps)
            putLong("stepLastTime", data.lastTime)
            // commit writes synchronously, so the new values are saved before the snapshot is
            // returned.
            commit()
        }
        return data
    }

    init {
        // The step-counter sensor needs KitKat or later; on older devices, or when no such sensor
        // exists, registered stays false and resume does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            (context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager)?.let { manager ->
                manager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)?.let { sensor ->
                    sensorManager = manager
                    stepSensor = sensor
                    registered = true
                }
            }
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        // The step counter reports a cumulative count since reboot in values[0]; eventTime records
        // the delivery time in elapsed realtime, not the event's own timestamp.
        steps = event.values[0].toLong()
        eventTime = SystemClock.elapsedRealtime()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }
}
