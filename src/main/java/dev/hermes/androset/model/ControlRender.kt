/*
 * Two ways a tweak's control is drawn: switch or chips.
 */
package dev.hermes.androset.model

enum class ControlRender { SWITCH, CHIPS }
