/*
 * Drives MainActivity through Robolectric as a user would, tapping chips, switches, rows, dialog
 * buttons and menus, then checks the settings tables, toasts, console log and clipboard. Host
 * stands between each test and the app. It settles the io thread and the main looper after every
 * action, finds rows in catalog order, and reads the root shell's state folder for writes that
 * went through su. Each test starts from a reset device with both settings permissions granted and
 * both animation scales at 2, so restores have a known original.
 */
package dev.hermes.androset

import android.Manifest
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import com.google.android.material.materialswitch.MaterialSwitch
import dev.hermes.androset.core.ConsoleLog
import dev.hermes.androset.model.SettingNamespace.GLOBAL
import dev.hermes.androset.model.SettingNamespace.SECURE
import dev.hermes.androset.ui.ConsoleActivity
import dev.hermes.androset.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File

/** The dashboard's jobs, as a user runs them, with the settings permissions granted. */
@RunWith(RobolectricTestRunner::class)
class ActionsTest {

    /**
     * The same resolver that Host.setting reads, so values written here are the ones the app sees
     * as current.
     */
    private val resolver = RuntimeEnvironment.getApplication().contentResolver

    @Before
    fun reset() {
        // resetDevice clears every grant and the shell state, so the grants below must come after
        // it.
        Host.resetDevice()
        Host.grantSecure()
        Host.grant(Manifest.permission.WRITE_SETTINGS)
        // These originals of 2 are what the restore tests expect back; they come back as "2.0",
        // not "2".
        Settings.Global.putString(resolver, "window_animation_scale", "2")
        Settings.Global.putString(resolver, "transition_animation_scale", "2")
    }

    /**
     * Depth-first search for the first EditText under a view, used to reach the field inside the
     * custom-value dialog without knowing its layout.
     */
    private fun View.editText(): EditText? =
        this as? EditText ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.editText() }

    @Test
    fun aChipWritesVerifiesJournalsAndShowsTheNewValue() {
        val activity = Host.launch()
        Host.pick(activity, "anim.window", "0.5×")

        // One chip tap must write, toast, update the badge and chip, show the modified stripe,
        // bump the modified count and log the journal line.
        assertEquals("0.5", Host.setting(GLOBAL, "window_animation_scale"))
        assertEquals("Scala animazioni finestre: applicato", Host.toast())
        val row = Host.row(activity, "anim.window")
        assertEquals("= 0.5", row.findViewById<TextView>(R.id.valueBadge).text)
        assertTrue(Host.chip(row, "0.5×").isChecked)
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.stripe).visibility)
        assertTrue(activity.findViewById<TextView>(R.id.statusLine).text.endsWith("1 modificate · snapshot attivo"))
        assertTrue(ConsoleLog.snapshot().any { it.text == "applicato global:window_animation_scale = 0.5" })
    }

    @Test
    fun aHighRiskTweakAsksBeforeItIsWritten() {
        val activity = Host.launch()
        // data_roaming is HIGH risk, so the tap only opens a confirmation; nothing is written
        // until the positive button.
        Host.row(activity, "net.data_roaming").findViewById<MaterialSwitch>(R.id.toggle).performClick()
        Host.settle(activity)
        assertTrue(Host.message().endsWith("scrivo global:data_roaming = 1"))
        assertNull(Host.setting(GLOBAL, "data_roaming"))
        Host.click(BUTTON_POSITIVE, activity)
        assertEquals("1", Host.setting(GLOBAL, "data_roaming"))
    }

    @Test
    fun withOnlyRootASettingIsWrittenThroughTheRootShell() {
        // A second reset drops the permissions granted in the setup, so root, marked by a file in
        // the shell state, is the only route.
        Host.resetDevice()
        Host.grantRoot()
        val activity = Host.launch()
        Host.pick(activity, "anim.window", "0.5×")
        // The value lands in the shell's settings folder, not the Robolectric resolver, and the
        // logged command carries the single-quoted value.
        assertEquals("0.5", Host.shellSetting("global", "window_animation_scale"))
        assertTrue(ConsoleLog.snapshot().any { it.text == "su -c settings put global window_animation_scale '0.5'" })
    }

    @Test
    fun aCustomValueIsWrittenAndTextThatAnIntCantHoldIsRefused() {
        // Presetting 420 checks that the custom dialog opens pre-filled with the current value.
        Settings.Secure.putString(resolver, "display_density_forced", "420")
        val activity = Host.launch()
        Host.pick(activity, "display.density_forced", "+ custom")
        val field = Host.dialog().window!!.decorView.editText()!!
        assertEquals("420", field.text.toString())
        field.setText("400")
        Host.click(BUTTON_POSITIVE, activity)
        assertEquals("400", Host.setting(SECURE, "display_density_forced"))

        Host.pick(activity, "display.density_forced", "+ custom")
        // An INT tweak refuses "abc" with a toast, and the earlier 400 stays in place.
        Host.dialog().window!!.decorView.editText()!!.setText("abc")
        Host.click(BUTTON_POSITIVE, activity)
        assertTrue(Host.toast().startsWith("Densità schermo (dpi): tipo valore rifiutato"))
        assertEquals("400", Host.setting(SECURE, "display_density_forced"))
    }

    @Test
    fun detailsShowTheTweakAndWriteTheDefaultRestoreTheOriginalOrCopyTheCommand() {
        val activity = Host.launch()
        Host.pick(activity, "anim.window", "0.5×")
        // Long-pressing a row opens the details dialog; the lambda returns it so the last check
        // can inspect a button.
        val details = { Host.row(activity, "anim.window").performLongClick(); Host.dialog() }

        details()
        // Lines show the target, the current value, the default, the API range (∞ when there is no
        // upper bound), access, risk, and the exact command.
        assertEquals("target   global:window_animation_scale\nvalore   0.5\ndefault  1\napi      1..∞\n" +
            "accesso  vedi [setup]\nrisk     low\n\ncomando\nsettings put global window_animation_scale '0.5'",
            Host.message())
        Host.click(BUTTON_NEGATIVE, activity)
        assertEquals("settings put global window_animation_scale '0.5'", Host.clipboard())

        details()
        // The positive button writes the default, 1, which is read back as "1.0".
        Host.click(BUTTON_POSITIVE, activity)
        assertEquals("1.0", Host.setting(GLOBAL, "window_animation_scale"))

        details()
        // The neutral button restores the journaled original, 2, as "2.0". Once restored nothing
        // is pending, so the neutral button is disabled on the next open.
        Host.click(BUTTON_NEUTRAL, activity)
        assertEquals("2.0", Host.setting(GLOBAL, "window_animation_scale"))
        assertEquals("Scala animazioni finestre: ripristinato", Host.toast())
        assertFalse(details().getButton(BUTTON_NEUTRAL).isEnabled)
    }

    @Test
    fun restoreAllBringsBackEveryPendingTweak() {
        val activity = Host.launch()
        // With an empty journal, restore-all only toasts and opens no dialog.
        activity.findViewById<View>(R.id.btnRestoreAll).performClick()
        assertEquals("niente da ripristinare", Host.toast())

        Host.pick(activity, "anim.window", "0.5×")
        Host.pick(activity, "anim.transition", "off 0")
        activity.findViewById<View>(R.id.btnRestoreAll).performClick()
        // Two tweaks were changed, so the confirmation names 2 and the toast reports 2 restored.
        assertEquals("Riporto 2 tweak ai valori precedenti ad androset.", Host.message())
        Host.click(BUTTON_POSITIVE, activity)
        assertEquals("ripristinati 2", Host.toast())
        assertEquals("2.0", Host.setting(GLOBAL, "window_animation_scale"))
        assertEquals("2.0", Host.setting(GLOBAL, "transition_animation_scale"))
    }

    @Test
    fun aPresetAppliesItsStepsAndCountsTheFailedOnes() {
        val activity = Host.launch()
        activity.findViewById<View>(R.id.btnPresets).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The presets menu holds 7 entries; choose fires the shadow's item listener directly and
        // then settles.
        assertEquals(7, popup.menu.size())
        val choose = { index: Int ->
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(index))
            Host.settle(activity)
        }

        // The first preset applies three steps, and animator_duration_scale is read back as "0.0".
        choose(0)
        assertEquals("animazioni: zero: ok 3", Host.toast())
        assertEquals("0.0", Host.setting(GLOBAL, "animator_duration_scale"))
        // The last preset has one step that fails under these grants; the failure is counted in
        // the toast, not thrown.
        choose(6)
        assertEquals("risparmio: doze subito: ok 0 · falliti 1", Host.toast())
    }

    @Test
    fun theSetupDialogOffersTheThreeRoutes() {
        // With nothing granted, the positive button opens the system WRITE_SETTINGS screen for
        // this package, and the neutral button copies the adb grant command.
        Host.resetDevice()
        val activity = Host.launch()
        activity.findViewById<View>(R.id.btnSetup).performClick()
        Host.click(BUTTON_POSITIVE, activity)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, intent.action)
        assertEquals("package:dev.hermes.androset", intent.dataString)
        activity.findViewById<View>(R.id.btnSetup).performClick()
        Host.click(BUTTON_NEUTRAL, activity)
        assertEquals("adb shell pm grant dev.hermes.androset android.permission.WRITE_SECURE_SETTINGS", Host.clipboard())

        // With root, the neutral button changes to a root grant, which runs through su and leaves
        // the package and permission in the shell's granted file.
        Host.grantRoot()
        val rooted = Host.launch()
        rooted.findViewById<View>(R.id.btnSetup).performClick()
        assertEquals("concedi (root)", Host.dialog().getButton(BUTTON_NEUTRAL).text)
        Host.click(BUTTON_NEUTRAL, rooted)
        assertEquals("WRITE_SECURE_SETTINGS concesso", Host.toast())
        assertEquals("dev.hermes.androset android.permission.WRITE_SECURE_SETTINGS",
            File(Host.state, "granted").readText().trim())
    }

    @Test
    fun theConsoleListsWhatRanAndClearsOrCopiesIt() {
        val activity = Host.launch()
        Host.pick(activity, "anim.window", "0.5×")
        activity.findViewById<View>(R.id.btnConsole).performClick()
        // The console is built from the intent MainActivity started, so it shows the shared
        // ConsoleLog.
        val console = Robolectric.buildActivity(ConsoleActivity::class.java, shadowOf(activity).nextStartedActivity)
            .setup().get()
        val log = console.findViewById<TextView>(R.id.logText)
        // Each write logs both its request line and its ok line.
        assertTrue(log.text.contains(">> put GLOBAL:window_animation_scale = '0.5'"))
        assertTrue(log.text.contains("ok applicato global:window_animation_scale = 0.5"))

        console.findViewById<View>(R.id.btnCopyAll).performClick()
        assertEquals(log.text.toString(), Host.clipboard())
        console.findViewById<View>(R.id.btnClear).performClick()
        // Clearing empties the log, and the placeholder text takes its place.
        assertEquals("nessuna operazione registrata", log.text.toString())
    }

    @Test
    fun theJournalOutlivesTheActivity() {
        // Built by hand so it can be paused and stopped before the tap, checking that a write
        // started in the background still reaches the journal.
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        Host.settle(first.get())
        first.pause().stop()
        Host.chip(Host.row(first.get(), "anim.window"), "0.5×").performClick()
        // Only the io queue is drained before destroy; nothing posted back to the main looper runs
        // for this activity.
        Host.waitForIo(first.get())
        first.destroy()

        // A fresh activity still counts 1 modified and can restore it, because the journal lives
        // in shared preferences, not in the activity.
        val again = Host.launch()
        assertTrue(again.findViewById<TextView>(R.id.statusLine).text.contains("1 modificate"))
        again.findViewById<View>(R.id.btnRestoreAll).performClick()
        Host.click(BUTTON_POSITIVE, again)
        assertEquals("2.0", Host.setting(GLOBAL, "window_animation_scale"))
    }
}
