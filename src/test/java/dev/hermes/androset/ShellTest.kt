/*
 * Tests shell-backed tweaks end to end: they are applied from the UI, checked against the device
 * state files and the console log, then all reverted with one restore. Other tests drive
 * TweakExecutor directly to check the refusal when root is missing and the failure when a command
 * errors. Each test starts from a reset device, so root is granted only where a test asks for it.
 */
package dev.hermes.androset

import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import android.widget.TextView
import dev.hermes.androset.catalog.TweakCatalog
import dev.hermes.androset.core.ConsoleLog
import dev.hermes.androset.core.FailureReason
import dev.hermes.androset.core.OpResult
import dev.hermes.androset.state.TweakExecutor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Shell tweaks through the root shell, whose stand-in is stubs/bin. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {

    /**
     * A custom getter, so each use builds a fresh executor over the application context.
     */
    private val executor get() = TweakExecutor(RuntimeEnvironment.getApplication())
    /**
     * The non-null assertion fails at class setup if the catalog has no entry with this id.
     */
    private val forceIdle = TweakCatalog.find("power.force_idle")!!

    @Before
    fun reset() = Host.resetDevice()

    @Test
    fun shellTweaksApplyVerifiedThroughTheRootShellAndRestoreByTheirRevertCommand() {
        Host.grantRoot()
        val activity = Host.launch()

        Host.pick(activity, "power.force_idle", "force-idle")
        assertEquals("Forza Doze (deviceidle): applicato", Host.toast())
        assertEquals("IDLE", File(Host.state, "idle").readText().trim())
        assertEquals("= force-idle", Host.row(activity, "power.force_idle").findViewById<TextView>(R.id.valueBadge).text)
        assertTrue(ConsoleLog.snapshot().any { it.text == "su -c dumpsys deviceidle" })
        Host.pick(activity, "privacy.night_mode_cmd", "yes")
        assertEquals("Tema notturno (cmd uimode): applicato", Host.toast())
        Host.pick(activity, "net.airplane_shell", "attiva")
        // This tweak asks for confirmation before running, and the positive button confirms it.
        Host.click(BUTTON_POSITIVE, activity)
        assertEquals("1", Host.shellSetting("global", "airplane_mode_on"))
        // The console log shows the setting was read back through su after it was written.
        assertTrue(ConsoleLog.snapshot().any { it.text == "su -c settings get global airplane_mode_on" })

        activity.findViewById<View>(R.id.btnRestoreAll).performClick()
        // The restore also needs confirmation, and the count of three matches the three tweaks
        // applied above.
        Host.click(BUTTON_POSITIVE, activity)
        assertEquals("ripristinati 3", Host.toast())
        assertEquals("ACTIVE", File(Host.state, "idle").readText().trim())
        assertEquals("auto", File(Host.state, "night").readText().trim())
        assertEquals("0", Host.shellSetting("global", "airplane_mode_on"))
    }

    @Test
    fun withRootRefusedTheProbeFindsNoneAndARootOnlyTweakIsRefused() {
        // No grantRoot call here, so after the reset the probe reports no root.
        assertFalse(executor.capabilities().root)
        val result = executor.apply(forceIdle, forceIdle.control.options[0])
        assertEquals(FailureReason.NO_ROOT, (result as OpResult.Failed).reason)
        // No state file exists, so the refusal came before any command ran.
        assertFalse(File(Host.state, "idle").exists())
    }

    @Test
    fun aFailingCommandIsAShellErrorAndLeavesNothingPending() {
        Host.grantRoot()
        val result = executor.applyRaw(TweakCatalog.find("privacy.night_mode_cmd")!!, "bogus")
        assertEquals(FailureReason.SHELL_ERROR, (result as OpResult.Failed).reason)
        assertTrue(result.detail.contains("unknown command"))
        // A fresh executor reports zero, so the failed apply recorded no change.
        assertEquals(0, executor.modifiedCount())
    }
}
