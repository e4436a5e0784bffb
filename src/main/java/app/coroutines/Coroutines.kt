@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import app.jobs.FailedResult
import app.jobs.StartableCoroutine
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.MODE_UNDISPATCHED
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext

/** Runs the block directly inside the completion's thread context and resumes it with the outcome. */
fun <T> (suspend () -> T).startInContext(completion: Continuation<T>) {
    runAndResume(completion) {
        val context = completion.context
        // The context's thread elements are installed only for the synchronous part of the block.
        // They are restored even if the block throws.
        val oldState = updateThreadContext(context, null)
        try {
            startCoroutineUninterceptedOrReturn(completion)
        } finally {
            restoreThreadContext(context, oldState)
        }
    }
}

/** Runs the block directly without interception and resumes the completion with the outcome. */
fun <T> (suspend () -> T).startUnintercepted(completion: Continuation<T>) {
    runAndResume(completion) {
        startCoroutineUninterceptedOrReturn(completion)
    }
}

fun <R, T> (suspend R.() -> T).startWithReceiverUnintercepted(receiver: R, completion: Continuation<T>) {
    runAndResume(completion) {
        startCoroutineUninterceptedOrReturn(receiver, completion)
    }
}

fun <R, T> (suspend R.() -> T).startWithReceiverInContext(receiver: R, completion: Continuation<T>) {
    runAndResume(completion) {
        val context = completion.context
        val oldState = updateThreadContext(context, null)
        try {
            startCoroutineUninterceptedOrReturn(receiver, completion)
        } finally {
            restoreThreadContext(context, oldState)
        }
    }
}

// Resumes with the failure if the block throws, or with its value unless it suspended.
@Suppress("UNCHECKED_CAST")
private inline fun <T> runAndResume(completion: Continuation<T>, block: () -> Any?) {
    // An exception thrown before the first suspension goes to completion instead of the caller.
    val value = try {
        block()
    } catch (e: Throwable) {
        completion.resumeWithException(e)
        return
    }
    // If the block suspended, it resumes completion itself later.
    if (value !== COROUTINE_SUSPENDED) {
        completion.resume(value as T)
    }
}

/** Starts the block on this coroutine and returns its result, or COROUTINE_SUSPENDED if it did not finish. */
fun <T, R> StartableCoroutine<T>.startOrReturn(receiver: R, block: suspend R.() -> T): Any? {
    attachToParent()
    return completeOrSuspend {
        block.startCoroutineUninterceptedOrReturn(receiver, this)
    }
}

private inline fun <T> StartableCoroutine<T>.completeOrSuspend(block: () -> Any?): Any? {
    val result = try {
        block()
    } catch (e: Throwable) {
        // A thrown exception becomes a FailedResult, so it goes through tryComplete like a value.
        FailedResult(e)
    }
    return when {
        result === COROUTINE_SUSPENDED -> COROUTINE_SUSPENDED
        // A failure is rethrown only after tryComplete accepts it. If tryComplete returns false,
        // the caller gets COROUTINE_SUSPENDED.
        tryComplete(result, MODE_UNDISPATCHED) -> {
            if (result is FailedResult) throw result.cause
            result
        }
        else -> COROUTINE_SUSPENDED
    }
}
