package dev.hermes.androset.model

/**
 * Being a data class, options with equal label, raw and match compare equal.
 */
data class TweakOption(val label: String, val raw: String, val match: String? = null)
