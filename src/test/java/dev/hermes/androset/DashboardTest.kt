/*
 * Checks what MainActivity shows at launch and as access changes: list contents, the access badge
 * and its colour, the status and blocked lines, row values and notes, and the filter chips. It
 * also checks that rows needing more than the strongest route stay blocked until that route is
 * granted. Each test begins from Host.resetDevice, so nothing is granted unless the test grants
 * it.
 */
package dev.hermes.androset

import android.Manifest
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.materialswitch.MaterialSwitch
import dev.hermes.androset.model.SettingNamespace.GLOBAL
import dev.hermes.androset.model.SettingNamespace.SYSTEM
import dev.hermes.androset.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun startsWithEveryTweakUnderItsCategoryAndTheBlockedRowsCounted() {
        // Values are stored before launch, so the rows must read them back as current.
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        Settings.Global.putString(resolver, "window_animation_scale", "0.5")
        Settings.System.putString(resolver, "show_touches", "1")
        val activity = Host.launch()

        // 55 tweak rows plus 9 category headers, as Host.row counts positions.
        assertEquals(55 + 9, activity.findViewById<RecyclerView>(R.id.list).adapter!!.itemCount)
        val badge = activity.findViewById<TextView>(R.id.backendBadge)
        assertEquals("sola lettura", badge.text)
        // With no route open, the badge reads "sola lettura" in the danger colour.
        assertEquals(ContextCompat.getColor(activity, R.color.danger), badge.currentTextColor)
        // The counts are 55 tweaks, 22 deprecated (those with a note) and none modified, on
        // Robolectric's API 35.
        assertEquals("api 35 · 55 tweak · 22 desuete · 0 modificate", activity.text(R.id.statusLine))
        // 4 unsupported plus 51 blocked is 55, so with nothing granted every supported tweak is
        // blocked.
        assertEquals("⛔ 4 non supportate su api 35  ·  51 bloccate (serve WRITE_SECURE_SETTINGS (adb)) → setup",
            activity.text(R.id.blockedLine))

        val row = Host.row(activity, "anim.window")
        assertEquals("Scala animazioni finestre", row.findViewById<TextView>(R.id.title).text)
        assertEquals("= 0.5", row.findViewById<TextView>(R.id.valueBadge).text)
        assertEquals("global:window_animation_scale  ·  ⛔", row.findViewById<TextView>(R.id.keyLine).text)
        assertTrue(Host.chip(row, "0.5×").isChecked)
        assertFalse(Host.chip(row, "1×").isChecked)
        assertTrue(row.findViewById<TextView>(R.id.note).text.startsWith("⚠ Nascosta"))
        assertTrue(Host.row(activity, "input.show_touches").findViewById<MaterialSwitch>(R.id.toggle).isChecked)
        val removed = Host.row(activity, "ui.lockscreen_disabled")
        // A key past its maxApi gets a removal note and still shows its switch control, with the
        // chip group hidden.
        assertEquals("⚠ rimossa in api 30", removed.findViewById<TextView>(R.id.note).text)
        assertEquals(View.VISIBLE, removed.findViewById<MaterialSwitch>(R.id.toggle).visibility)
        assertEquals(View.GONE, removed.findViewById<ChipGroup>(R.id.chips).visibility)

        // Tapping the blocked line opens the access dialog, which starts with the current level.
        activity.findViewById<TextView>(R.id.blockedLine).performClick()
        assertTrue(Host.message().startsWith("livello attuale  sola lettura"))
    }

    @Test
    fun filterChipsShowDeprecatedOrModifiedRowsOnly() {
        val activity = Host.launch()
        val filters = activity.findViewById<ChipGroup>(R.id.filterGroup)
        val list = activity.findViewById<RecyclerView>(R.id.list)

        (filters.getChildAt(1) as Chip).performClick()
        // The deprecated filter shows 22 rows and 8 headers, because one category has no
        // deprecated tweak. The modified filter shows 0 because nothing was written, and "tutte"
        // returns all 64 rows. The filter chips act as a single choice.
        assertEquals(22 + 8, list.adapter!!.itemCount)
        assertTrue((filters.getChildAt(1) as Chip).isChecked)
        assertFalse((filters.getChildAt(0) as Chip).isChecked)
        (filters.getChildAt(2) as Chip).performClick()
        assertEquals(0, list.adapter!!.itemCount)
        (filters.getChildAt(0) as Chip).performClick()
        assertEquals(64, list.adapter!!.itemCount)
    }

    @Test
    fun theBadgeShowsTheStrongestAccessAndRowsBeyondItStayBlocked() {
        // WRITE_SETTINGS alone gives the system-settings badge in the warn colour and unblocks
        // system keys only.
        Host.grant(Manifest.permission.WRITE_SETTINGS)
        val activity = Host.launch()
        val badge = activity.findViewById<TextView>(R.id.backendBadge)
        assertEquals("system settings", badge.text)
        assertEquals(ContextCompat.getColor(activity, R.color.warn), badge.currentTextColor)
        assertFalse(Host.row(activity, "input.show_touches").findViewById<TextView>(R.id.keyLine).text.contains("⛔"))

        val blocked = Host.row(activity, "anim.window")
        assertTrue(blocked.findViewById<TextView>(R.id.keyLine).text.endsWith("⛔"))
        // A chip on a row still blocked writes nothing to the global table.
        Host.chip(blocked, "2×").performClick()
        Host.settle(activity)
        assertNull(Host.setting(GLOBAL, "window_animation_scale"))
        // Tapping a blocked row opens the same access dialog as the blocked line.
        blocked.performClick()
        assertTrue(Host.message().startsWith("livello attuale  system settings"))

        // The root marker is read only at the next launch's probe, so a new activity is needed to
        // see the accent root badge and no blocked count.
        Host.grantRoot()
        val rooted = Host.launch()
        assertEquals("root", rooted.findViewById<TextView>(R.id.backendBadge).text)
        assertEquals(ContextCompat.getColor(activity, R.color.accent),
            rooted.findViewById<TextView>(R.id.backendBadge).currentTextColor)
        assertFalse(rooted.findViewById<TextView>(R.id.blockedLine).text.contains("bloccate"))
        Host.row(rooted, "input.show_touches").findViewById<MaterialSwitch>(R.id.toggle).performClick()
        Host.settle(rooted)
        assertEquals("1", Host.setting(SYSTEM, "show_touches"))
    }
}
