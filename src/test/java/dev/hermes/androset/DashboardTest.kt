package dev.hermes.androset

import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.materialswitch.MaterialSwitch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DashboardTest {

    @Before
    fun reset() = Host.resetDevice()

    @Test
    fun startsWithEveryTweakUnderItsCategoryAndTheBlockedRowsCounted() {
        Settings.Global.putString(RuntimeEnvironment.getApplication().contentResolver, "window_animation_scale", "0.5")
        val activity = Host.launch()

        assertEquals(55 + 9, activity.findViewById<RecyclerView>(R.id.list).adapter!!.itemCount)
        val badge = activity.findViewById<TextView>(R.id.backendBadge)
        assertEquals("sola lettura", badge.text)
        assertEquals(ContextCompat.getColor(activity, R.color.danger), badge.currentTextColor)
        assertEquals("api 35 · 55 tweak · 22 desuete · 0 modificate",
            activity.findViewById<TextView>(R.id.statusLine).text.toString())
        val blocked = activity.findViewById<TextView>(R.id.blockedLine)
        assertEquals("⛔ 4 non supportate su api 35  ·  51 bloccate (serve WRITE_SECURE_SETTINGS (adb)) → setup",
            blocked.text.toString())

        val row = Host.row(activity, "anim.window")
        assertEquals("Scala animazioni finestre", row.findViewById<TextView>(R.id.title).text)
        assertEquals("= 0.5", row.findViewById<TextView>(R.id.valueBadge).text)
        assertEquals("global:window_animation_scale  ·  ⛔", row.findViewById<TextView>(R.id.keyLine).text)
        val chips = row.findViewById<ChipGroup>(R.id.chips)
        assertTrue((chips.getChildAt(1) as Chip).isChecked)
        assertTrue(row.findViewById<TextView>(R.id.note).text.startsWith("⚠ Nascosta"))

        val switchRow = Host.row(activity, "input.show_touches")
        assertEquals(View.VISIBLE, switchRow.findViewById<MaterialSwitch>(R.id.toggle).visibility)
        assertFalse(switchRow.findViewById<MaterialSwitch>(R.id.toggle).isEnabled)

        blocked.performClick()
        assertTrue(Host.dialog().isShowing)
    }
}
