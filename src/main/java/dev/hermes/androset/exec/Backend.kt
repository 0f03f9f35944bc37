package dev.hermes.androset.exec

/** The ways a write can reach the settings, strongest first. */
enum class Backend { ROOT, SECURE_SETTINGS, SYSTEM_SETTINGS, NONE }
