/*
 * Pairs a tweak's preset options with a render style and rejects invalid pairings when
 * constructed.
 */
package dev.hermes.androset.model

data class TweakControl(val options: List<TweakOption>, val render: ControlRender, val freeTextHint: String? = null) {
    init {
        require(options.isNotEmpty() || freeTextHint != null) { "control needs options or freeText" }
        // A switch's two positions map onto exactly two options.
        if (render == ControlRender.SWITCH) require(options.size == 2) { "SWITCH needs exactly 2 options" }
    }
    val isSwitch: Boolean get() = render == ControlRender.SWITCH
}
