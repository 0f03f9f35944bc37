package dev.hermes.androset.model

/** settingsName is the word that `settings put` and `settings delete` take. */
enum class SettingNamespace(val settingsName: String) {
    SYSTEM("system"),
    GLOBAL("global"),
    SECURE("secure"),
}
