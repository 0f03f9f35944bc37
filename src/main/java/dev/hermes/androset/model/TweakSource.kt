/*
 * A tweak acts either through a typed settings key or through shell templates that apply and undo
 * it.
 */
package dev.hermes.androset.model

sealed interface TweakSource {
    data class Setting(val namespace: SettingNamespace, val key: String, val kind: ValueKind) : TweakSource
    data class Shell(val applyTemplate: String, val undoTemplate: String, val stateQuery: String? = null) : TweakSource
}
