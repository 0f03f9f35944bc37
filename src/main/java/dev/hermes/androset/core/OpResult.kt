/*
 * Holds an operation's outcome as either a value or a FailureReason with optional detail text.
 */
package dev.hermes.androset.core

sealed class OpResult<out T> {
    data class Ok<T>(val value: T) : OpResult<T>()
    data class Failed(val reason: FailureReason, val detail: String = "") : OpResult<Nothing>()

    val isOk: Boolean get() = this is Ok<*>
    fun valueOrNull(): T? = (this as? Ok<T>)?.value

    /**
     * Failed is an OpResult<Nothing>, so it is returned unchanged for any R and transform never
     * runs.
     */
    inline fun <R> map(transform: (T) -> R): OpResult<R> = when (this) {
        is Ok -> Ok(transform(value))
        is Failed -> this
    }
}
