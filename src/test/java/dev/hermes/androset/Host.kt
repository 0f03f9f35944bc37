package dev.hermes.androset

import android.Manifest
import android.app.AppOpsManager
import android.content.ClipboardManager
import android.os.Looper
import android.provider.Settings
import android.os.Process
import android.view.View
import android.widget.TextView
import androidx.core.view.children
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import dev.hermes.androset.catalog.TweakCatalog
import dev.hermes.androset.core.ConsoleLog
import dev.hermes.androset.model.SettingNamespace
import dev.hermes.androset.ui.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.ExecutorService

/**
 * The host's part in the tests: what the phone's user, adb or root manager does, and waiting for
 * the app's io thread. The device's root shell is the stand-in in stubs/bin.
 */
object Host {
    /** The stand-in shell's state folder. */
    val state = File(System.getenv("ANDROSET_STUB_STATE"))

    /** A fresh install on a phone without root: nothing granted, WRITE_SETTINGS not allowed yet. */
    fun resetDevice() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.packageName, AppOpsManager.MODE_DEFAULT)
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_SECURE_SETTINGS)
        state.deleteRecursively()
        state.mkdirs()
        ConsoleLog.clear()
    }

    fun grantRoot() = File(state, "root").writeText("")

    fun grant(permission: String) =
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission)

    fun grantSecure() = grant(Manifest.permission.WRITE_SECURE_SETTINGS)

    /** What the stand-in device's `settings` table holds. */
    fun shellSetting(namespace: String, key: String): String? =
        File(state, "settings/$namespace/$key").takeIf { it.exists() }?.readText()?.trim()

    fun launch(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle(it) }

    /** Runs the io thread's queue and the main looper until the work they hand each other is done. */
    fun settle(activity: MainActivity) {
        repeat(4) {
            waitForIo(activity)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Waits for the tasks queued on the app's io thread, leaving what they post to the main looper. */
    fun waitForIo(activity: MainActivity) {
        (MainActivity::class.java.getDeclaredField("io").apply { isAccessible = true }.get(activity) as ExecutorService)
            .submit {}.get()
    }

    /** The row of a tweak, scrolled into view (rows as listed with the filter "tutte"). */
    fun row(activity: MainActivity, tweakId: String): View {
        var position = 0
        for ((_, tweaks) in TweakCatalog.byCategory) {
            position++
            val index = tweaks.indexOfFirst { it.id == tweakId }
            if (index >= 0) { position += index; break }
            position += tweaks.size
        }
        val list = activity.findViewById<RecyclerView>(R.id.list)
        list.scrollToPosition(position)
        shadowOf(Looper.getMainLooper()).idle()
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Taps an option's chip in a tweak's row, as the user picks it. */
    fun pick(activity: MainActivity, tweakId: String, label: String) {
        chip(row(activity, tweakId), label).performClick()
        settle(activity)
    }

    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    fun message() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    fun toast(): String = ShadowToast.getTextOfLatestToast()

    fun clipboard(): String = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)
        .primaryClip!!.getItemAt(0).text.toString()

    fun chip(row: View, label: String): Chip =
        row.findViewById<ChipGroup>(R.id.chips).children.map { it as Chip }.first { it.text == label }

    fun setting(namespace: SettingNamespace, key: String): String? {
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        return when (namespace) {
            SettingNamespace.SYSTEM -> Settings.System.getString(resolver, key)
            SettingNamespace.GLOBAL -> Settings.Global.getString(resolver, key)
            SettingNamespace.SECURE -> Settings.Secure.getString(resolver, key)
        }
    }

    fun click(dialogButton: Int, activity: MainActivity) {
        dialog().getButton(dialogButton).performClick()
        settle(activity)
    }
}
