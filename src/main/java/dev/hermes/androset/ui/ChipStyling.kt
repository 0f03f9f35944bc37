/*
 * Restyles a Material Chip in place as a toggle pill. Each call reads six colors from resources,
 * then sets the font, size, checkable state, density-scaled height and border, and picks the
 * border, fill and text colors from the checked and enabled flags. Every call overwrites these
 * same properties, so calling it again after a toggle refreshes the look.
 */
package dev.hermes.androset.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.util.TypedValue
import androidx.core.content.ContextCompat
import com.google.android.material.chip.Chip
import dev.hermes.androset.R

/**
 * Style a Material `Chip` as a filter pill:
 * monospace text, hairline border, accent-tinted fill when active.
 */
object ChipStyling {
    fun apply(
        context: Context,
        chip: Chip,
        checked: Boolean,
        enabled: Boolean = true,
    ) {
        val accent = ContextCompat.getColor(context, R.color.accent)
        val border = ContextCompat.getColor(context, R.color.border)
        val textMuted = ContextCompat.getColor(context, R.color.text_muted)
        val textDim = ContextCompat.getColor(context, R.color.text_dim)
        val chipBg = ContextCompat.getColor(context, R.color.chip_bg)
        val accentDim = ContextCompat.getColor(context, R.color.accent_dim)

        chip.typeface = Typeface.MONOSPACE
        chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
        chip.isCheckable = true
        chip.isChecked = checked
        // enabled only controls clickability here; the chip stays checkable and keeps its checked
        // state.
        chip.isClickable = enabled
        // Chip height and stroke take pixels, so dp values are multiplied by density; at density
        // 2.0 this gives a 52 px chip with a 2 px border.
        chip.chipMinHeight = 26f * context.resources.displayMetrics.density
        chip.chipStrokeWidth = 1f * context.resources.displayMetrics.density
        chip.chipStrokeColor = ColorStateList.valueOf(if (checked) accent else border)
        chip.chipBackgroundColor =
            ColorStateList.valueOf(if (checked) accentDim else chipBg)
        // Disabled is tested before checked, so a checked but disabled chip gets dim text while
        // keeping the accent border and fill.
        chip.setTextColor(
            when {
                !enabled -> textDim
                checked -> accent
                else -> textMuted
            },
        )
        // No close icon; the chip itself is the toggle.
        chip.isCloseIconVisible = false
    }
}
