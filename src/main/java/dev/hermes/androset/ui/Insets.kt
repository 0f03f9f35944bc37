/*
 * Pads the activity's root view by the top and bottom system-bar insets and leaves horizontal
 * padding at zero. It then requests an immediate dispatch so the padding applies at once.
 */
package dev.hermes.androset.ui

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import dev.hermes.androset.R

object Insets {
    fun applySystemBars(activity: AppCompatActivity) {
        val view = activity.findViewById<View>(R.id.root)
        ViewCompat.setOnApplyWindowInsetsListener(view) { v: View, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(0, bars.top, 0, bars.bottom)
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
        ViewCompat.requestApplyInsets(view)
    }
}
