/*
 * Tests TweakExecutor and RevertStore directly against the Robolectric application, without the
 * activity. The tests cover how the journal keeps originals, the order in which status checks
 * fail, and how a restore writes the original or the default, or deletes the key. The tweak used
 * throughout is captive_portal_mode. Status checks use hand-built Capabilities, while real writes
 * and restores depend on what Host grants.
 */
package dev.hermes.androset

import android.content.Context
import android.provider.Settings
import dev.hermes.androset.catalog.TweakCatalog
import dev.hermes.androset.core.ConsoleLog
import dev.hermes.androset.core.FailureReason
import dev.hermes.androset.core.OpResult
import dev.hermes.androset.exec.Capabilities
import dev.hermes.androset.model.SettingNamespace.GLOBAL
import dev.hermes.androset.state.RevertStore
import dev.hermes.androset.state.TweakExecutor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules that the executor and its journal follow. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    private val app = RuntimeEnvironment.getApplication()
    private val executor by lazy { TweakExecutor(app) }
    private val store by lazy { RevertStore(app) }
    private val captive = TweakCatalog.find("net.captive_portal_mode")!!

    @Before
    fun reset() = Host.resetDevice()

    /**
     * Casting to Failed makes any non-failed result throw and fail the test.
     */
    private fun reason(result: OpResult<*>) = (result as OpResult.Failed).reason

    @Test
    fun theJournalKeepsTheFirstOriginalAndTellsAnUnsetOneFromAnUnreadOne() {
        // The second begin does not replace the first original (null, flag true), and markApplied
        // on an id with no entry adds nothing.
        store.begin("a", null, true)
        store.begin("a", "5", true)
        store.markApplied("a", "7")
        store.markApplied("missing", "1")
        assertEquals(RevertStore.Entry("a", null, true, "7"), store.get("a"))
        assertEquals(setOf("a"), store.pendingIds())
        store.finish("a")
        assertNull(store.get("a"))

        // Corrupt JSON in the journal's preferences reads as empty instead of throwing, and begin
        // still works afterwards, with the applied value starting as "".
        app.getSharedPreferences("androset_revert", Context.MODE_PRIVATE).edit().putString("entries", "{oops").commit()
        assertTrue(store.pendingIds().isEmpty())
        store.begin("b", "1", false)
        assertEquals(RevertStore.Entry("b", "1", false, ""), store.get("b"))
    }

    @Test
    fun checksRunInOrderApiLevelThenRootThenPermission() {
        // The API check fails first even with every route open. A root-only tweak then fails
        // without root despite secure access. System keys need WRITE_SETTINGS, global keys need
        // secure access even when system is granted, and root alone opens a global key.
        val all = Capabilities(root = true, writeSecure = true, writeSystem = true)
        val none = Capabilities(root = false, writeSecure = false, writeSystem = false)
        val status = { id: String, caps: Capabilities -> executor.statusOf(TweakCatalog.find(id)!!, caps).blocked }
        assertEquals(FailureReason.UNSUPPORTED_API_LEVEL, status("ui.lockscreen_disabled", all))
        assertEquals(FailureReason.NO_ROOT, status("power.force_idle", all.copy(root = false)))
        assertEquals(FailureReason.NO_WRITE_SETTINGS, status("input.show_touches", none))
        assertEquals(FailureReason.NO_WRITE_SECURE_SETTINGS, status("anim.window", none.copy(writeSystem = true)))
        assertNull(status("anim.window", none.copy(root = true)))

        Host.grantRoot()
        Host.grantSecure()
        // applyRaw runs the same checks; after a reset it refuses with no secure access and leaves
        // the journal untouched.
        assertEquals(FailureReason.UNSUPPORTED_API_LEVEL,
            reason(executor.applyRaw(TweakCatalog.find("ui.lockscreen_disabled")!!, "1")))
        Host.resetDevice()
        assertEquals(FailureReason.NO_WRITE_SECURE_SETTINGS, reason(executor.applyRaw(captive, "0")))
        assertEquals(0, executor.modifiedCount())
    }

    @Test
    fun restoreWritesTheKnownOriginalElseTheDefaultElseDeletesTheKey() {
        Host.grantSecure()
        // A known original of 2 is written back and returned.
        Settings.Global.putString(app.contentResolver, "captive_portal_mode", "2")
        executor.applyRaw(captive, "0")
        assertEquals(OpResult.Ok("2"), executor.restore(captive))
        assertEquals("2", Host.setting(GLOBAL, "captive_portal_mode"))

        // An original of null with the flag false falls back to the default, 1.
        store.begin(captive.id, null, false)
        assertEquals(OpResult.Ok("1"), executor.restore(captive))
        assertEquals("1", Host.setting(GLOBAL, "captive_portal_mode"))

        // An original of null with the flag true deletes the key; through the resolver, this shows
        // as a delete on the Global URI by name.
        store.begin(captive.id, null, true)
        assertEquals(OpResult.Ok(null), executor.restore(captive))
        val delete = shadowOf(app.contentResolver).deleteStatements.last()
        assertEquals(Settings.Global.CONTENT_URI, delete.uri)
        assertEquals(listOf("name=?", "captive_portal_mode"), listOf(delete.where, *delete.selectionArgs))

        // With root, the delete goes through su, and a successful restore drops the journal entry.
        Host.grantRoot()
        store.begin(captive.id, null, true)
        executor.restore(captive)
        assertTrue(ConsoleLog.snapshot().any { it.text == "su -c settings delete global captive_portal_mode" })
        assertNull(store.get(captive.id))
    }

    @Test
    fun aFailedRestoreStaysPendingAndUnknownEntriesAreDropped() {
        // Without secure access the restore fails and the entry stays pending.
        store.begin(captive.id, "2", true)
        assertEquals(FailureReason.NO_WRITE_SECURE_SETTINGS, reason(executor.restore(captive)))
        assertNotNull(store.get(captive.id))
        // "gone" is not a catalog id. restoreAll reports 0 to 1, drops that entry, and keeps the
        // failed one pending.
        store.begin("gone", "x", true)
        assertEquals(0 to 1, executor.restoreAll(TweakCatalog.all.associateBy { it.id }))
        assertEquals(setOf(captive.id), store.pendingIds())
        assertFalse(executor.statusOf(captive, executor.capabilities()).applicable)
    }
}
