/*
 * Checks that the four start helpers resume their completion with an immediate value, with a
 * failure thrown before suspending, or later with a resumed value. It also checks that
 * startInContext sets thread elements only during the block, and that startOrReturn returns,
 * throws or reports suspension.
 */
package app.coroutines

import app.jobs.StartableCoroutine
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.asContextElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class CoroutinesTest {
    private val failure = IllegalStateException("early")
    /**
     * Every suspending start overwrites this, so after startAll only the last helper's
     * continuation is kept.
     */
    private var saved: Continuation<Int>? = null
    private val suspending: suspend () -> Int = { suspendCoroutine { saved = it } }

    /** Starts the block with each helper; returns what each completion got, in order. */
    private fun startAll(block: suspend () -> Int): Array<Result<Int>?> {
        val results = arrayOfNulls<Result<Int>>(4)
        // Each completion fills its own slot, so a null slot means that helper never resumed.
        fun completion(i: Int) = Continuation<Int>(EmptyCoroutineContext) { results[i] = it }
        block.startInContext(completion(0))
        block.startUnintercepted(completion(1))
        val withReceiver: suspend Unit.() -> Int = { block() }
        withReceiver.startWithReceiverInContext(Unit, completion(2))
        withReceiver.startWithReceiverUnintercepted(Unit, completion(3))
        return results
    }

    @Test
    fun startHelpersResumeWithTheValueTheEarlyFailureOrLater() {
        // A block that returns without suspending resumes every completion synchronously with its
        // value.
        assertEquals(List(4) { Result.success(5) }, startAll { 5 }.toList())
        // A throw before any suspension reaches the completion as a failure, not the caller.
        assertEquals(List(4) { Result.failure<Int>(failure) }, startAll { throw failure }.toList())
        val pending = startAll(suspending)
        assertEquals(List(4) { null }, pending.toList())
        saved!!.resume(9)
        // Only slot 3 can be checked, because saved belongs to startWithReceiverUnintercepted, the
        // last one started.
        assertEquals(Result.success(9), pending[3])
    }

    @Test
    fun startInContextInstallsThreadElementsOnlyAroundTheBlock() {
        val local = ThreadLocal<String>()
        var seen: String? = null
        val block: suspend () -> Unit = { seen = local.get() }
        // The block runs synchronously inside the element's context, so it reads "inside".
        block.startInContext(Continuation(local.asContextElement("inside")) {})
        assertEquals("inside", seen)
        // After the call returns, the thread local is restored to its earlier value, which is null
        // on this thread.
        assertNull(local.get())
    }

    @Test
    fun startOrReturnReturnsTheValueThrowsTheFailureOrSuspends() {
        fun coroutine() = StartableCoroutine<Int>(EmptyCoroutineContext)
        // The block finishes without suspending, so the value 2 * 3 = 6 is returned directly.
        assertEquals(6, coroutine().startOrReturn(2) { this * 3 })
        // The failure is thrown out of startOrReturn once tryComplete has accepted it.
        assertSame(failure, runCatching { coroutine().startOrReturn(2) { throw failure } }.exceptionOrNull())
        val later = coroutine()
        // The block suspends, so the caller gets COROUTINE_SUSPENDED and outcome is still open.
        assertSame(COROUTINE_SUSPENDED, later.startOrReturn(2) { suspending() })
        // Resuming continues the block, whose return reaches StartableCoroutine.resumeWith and
        // completes outcome with 7.
        saved!!.resume(7)
        assertTrue(later.outcome.isCompleted)
        assertEquals(7, later.outcome.getCompleted())
    }
}
