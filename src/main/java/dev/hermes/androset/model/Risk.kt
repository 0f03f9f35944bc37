package dev.hermes.androset.model

/** How much a tweak can disturb the device: a HIGH one asks before it is written. */
enum class Risk { LOW, MEDIUM, HIGH }
