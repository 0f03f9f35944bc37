/*
 * Maps each FailureReason to display text through an exhaustive when expression, so adding a new
 * reason stops compilation until it gets a hint here.
 */
package dev.hermes.androset.core

/**
 * Suggerimento breve, in italiano, per ciascun motivo di fallimento.
 */
fun FailureReason.humanHint(): String = when (this) {
    FailureReason.NO_ROOT -> "serve root"
    FailureReason.NO_WRITE_SECURE_SETTINGS -> "serve WRITE_SECURE_SETTINGS (adb)"
    FailureReason.NO_WRITE_SETTINGS -> "serve WRITE_SETTINGS (impostazioni)"
    FailureReason.UNSUPPORTED_API_LEVEL -> "non supportato su questa versione"
    FailureReason.TYPE_MISMATCH -> "tipo valore rifiutato"
    FailureReason.SHELL_ERROR -> "comando fallito"
    FailureReason.VERIFY_MISMATCH -> "valore non applicato"
    FailureReason.READ_ERROR -> "lettura fallita"
}
