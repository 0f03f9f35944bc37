package dev.hermes.androset.model

/**
 * Sealed, so a `when` over a source can cover both kinds exhaustively.
 */
sealed interface TweakSource {
    data class Setting(val namespace: SettingNamespace, val key: String, val kind: ValueKind) : TweakSource
    data class Shell(val applyCommand: String, val revertCommand: String, val verifyCommand: String? = null) : TweakSource
}
