package dev.hermes.androset.model

/**
 * Being a data class, options with equal label, raw and expect compare equal.
 */
data class TweakOption(val label: String, val raw: String, val expect: String? = null)
