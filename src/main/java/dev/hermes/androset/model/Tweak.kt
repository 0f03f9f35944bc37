package dev.hermes.androset.model

/**
 * One entry of the catalog. maxApi is the last API level on which the key still works; without it
 * there is no upper bound. A Shell tweak has no kind of its own, so its last applied value compares
 * as TEXT.
 */
data class Tweak(
    val id: String,
    val category: TweakCategory,
    val title: String,
    val summary: String,
    val source: TweakSource,
    val control: TweakControl,
    val defaultValue: String?,
    val note: String? = null,
    val risk: Risk = Risk.LOW,
    val minApi: Int = 1,
    val maxApi: Int = Int.MAX_VALUE,
    val requiresRoot: Boolean = false,
    val requiresReboot: Boolean = false,
) {
    val isDeprecated: Boolean get() = note != null
    val kind: ValueKind get() = (source as? TweakSource.Setting)?.kind ?: ValueKind.TEXT

    /** What a write touches: namespace and key, or the command without its value. */
    val targetLabel: String
        get() = when (source) {
            is TweakSource.Setting -> "${source.namespace.settingsName}:${source.key}"
            is TweakSource.Shell -> source.applyTemplate.replace("{value}", "").trim()
        }
}
