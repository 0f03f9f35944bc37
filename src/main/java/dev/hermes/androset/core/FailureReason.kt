/*
 * Lists the reasons an operation can fail; OpResult.Failed carries one.
 */
package dev.hermes.androset.core

enum class FailureReason {
    NO_ROOT,
    NO_WRITE_SECURE_SETTINGS,
    NO_WRITE_SETTINGS,
    UNSUPPORTED_API_LEVEL,
    TYPE_MISMATCH,
    SHELL_ERROR,
    VERIFY_MISMATCH,
    READ_ERROR,
}
