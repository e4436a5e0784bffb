/*
 * Holds a lock token and prints it as Empty[token] for diagnostics.
 */
package app.sync

internal class Empty(@JvmField val locked: Any) {
    override fun toString(): String = "Empty[$locked]"
}
