package app.jobs

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job

/**
 * A failure carried as a completion state, so it goes through tryComplete like a value.
 */
class FailedResult(@JvmField val cause: Throwable)

/**
 * A coroutine that can be started in place (startOrReturn): it is its block's continuation and
 * completes once, with a value or a FailedResult, into outcome.
 */
class StartableCoroutine<T>(override val context: CoroutineContext) : Continuation<T> {
    var outcome = CompletableDeferred<T>()
        private set

    /**
     * Makes outcome a child of the context's Job, so the parent waits for this coroutine.
     */
    fun attachToParent() {
        outcome = CompletableDeferred(context[Job])
    }

    /**
     * True when this state completed the coroutine, false when it was already complete. Completion
     * wakes no waiter directly, so the resume mode is not used.
     */
    @Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
    fun tryComplete(state: Any?, resumeMode: Int): Boolean =
        if (state is FailedResult) outcome.completeExceptionally(state.cause) else outcome.complete(state as T)

    override fun resumeWith(result: Result<T>) {
        tryComplete(result.getOrElse { FailedResult(it) }, 0)
    }
}
