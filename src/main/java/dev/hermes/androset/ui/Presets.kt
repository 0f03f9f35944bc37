/*
 * Holds a fixed, ordered list of named presets. Each preset is a list of steps, and each step
 * pairs a tweak id with the raw text value for that tweak. Nothing here applies them; the objects
 * only describe each batch. Most presets come in opposite pairs that set the same tweak ids to
 * different values, such as zero and stock animation scales.
 */
package dev.hermes.androset.ui

/** Composite "do this batch" buttons that hit several tweaks at once. */
object Presets {
    /**
     * raw is kept as a string, so one shape fits both numeric values like "0" and text values like
     * "immersive.full=*".
     */
    data class Step(val tweakId: String, val raw: String)
    data class Preset(val name: String, val steps: List<Step>)

    /**
     * This is built once when Presets is first accessed and keeps its declared order; names are
     * not checked for uniqueness.
     */
    val all = listOf(
        Preset(
            name = "animazioni: zero",
            steps = listOf(
                Step("anim.window", "0"),
                Step("anim.transition", "0"),
                Step("anim.animator", "0"),
            ),
        ),
        Preset(
            name = "animazioni: 1× stock",
            steps = listOf(
                Step("anim.window", "1"),
                Step("anim.transition", "1"),
                Step("anim.animator", "1"),
            ),
        ),
        Preset(
            name = "immersive: full",
            steps = listOf(Step("ui.policy_control", "immersive.full=*")),
        ),
        Preset(
            name = "immersive: off",
            steps = listOf(Step("ui.policy_control", "")),
        ),
        Preset(
            name = "debug: mostra tocchi + coordinate",
            steps = listOf(
                Step("input.show_touches", "1"),
                Step("input.pointer_location", "1"),
            ),
        ),
        Preset(
            name = "debug: spegni overlay",
            steps = listOf(
                Step("input.show_touches", "0"),
                Step("input.pointer_location", "0"),
            ),
        ),
        Preset(
            name = "risparmio: doze subito",
            steps = listOf(Step("power.force_idle", "force-idle")),
        ),
    )
}
