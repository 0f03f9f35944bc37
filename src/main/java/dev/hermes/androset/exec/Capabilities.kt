/*
 * Records which of three write routes are open and ranks them, so callers take the strongest route
 * and show its label.
 */
package dev.hermes.androset.exec

/** What the app may write right now. */
data class Capabilities(val root: Boolean, val writeSecure: Boolean, val writeSystem: Boolean) {

    /**
     * The order of the checks decides the result, so root together with secure access still yields
     * ROOT.
     */
    val best: Backend
        get() = when {
            root -> Backend.ROOT
            writeSecure -> Backend.SECURE_SETTINGS
            writeSystem -> Backend.SYSTEM_SETTINGS
            else -> Backend.NONE
        }

    fun badge(): String = when (best) {
        Backend.ROOT -> "root"
        Backend.SECURE_SETTINGS -> "secure settings"
        Backend.SYSTEM_SETTINGS -> "system settings"
        Backend.NONE -> "sola lettura"
    }
}
