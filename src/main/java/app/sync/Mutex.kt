package app.sync

import kotlinx.coroutines.selects.SelectClause2

/**
 * Mutual exclusion for coroutines.
 *
 * Mutex has two states: _locked_ and _unlocked_.
 * It is **non-reentrant**, that is invoking [lock] even from the same thread/coroutine that currently holds
 * the lock still suspends the invoker.
 */
public interface Mutex {
    /**
     * Returns `true` when this mutex is locked.
     */
    public val isLocked: Boolean

    /**
     * Tries to lock this mutex, returning `false` if this mutex is already locked.
     *
     * @param owner Optional owner token.
     */
    public fun tryLock(owner: Any? = null): Boolean

    /**
     * Select clause for locking this mutex.
     */
    public fun onLock(): SelectClause2<Any?, Mutex>

    /**
     * Locks this mutex, suspending caller while the mutex is locked.
     *
     * Use [tryLock] to try acquire lock without waiting.
     *
     * @param owner Optional owner token.
     */
    public suspend fun lock(owner: Any? = null)

    /**
     * Returns `true` if this mutex is locked by specified [owner].
     */
    public fun holdsLock(owner: Any): Boolean

    /**
     * Unlocks this mutex.
     *
     * @param owner Optional owner token.
     */
    public fun unlock(owner: Any? = null)
}
