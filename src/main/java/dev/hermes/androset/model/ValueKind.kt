/*
 * Value types a setting can hold, named in TweakSource.Setting.
 */
package dev.hermes.androset.model

enum class ValueKind { INT, FLOAT, TEXT }
