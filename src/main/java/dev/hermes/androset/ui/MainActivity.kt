/*
 * Shows every catalog tweak grouped by category, reads each tweak's state off the main thread, and
 * lets the user apply options, custom values, presets, defaults or restores. Every read and write
 * goes through TweakExecutor on the single io thread. Each task ends by posting back to the UI
 * thread, which shows a toast and calls refresh. refresh reloads capabilities and per-tweak
 * statuses into the capabilities and statuses fields. rebuildRows, the filter, the blocked banner
 * and the dialogs read those fields only on the UI thread. The setup dialog explains the three
 * access levels and, with root but without WRITE_SECURE_SETTINGS, offers to grant that permission
 * through su.
 */
package dev.hermes.androset.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.SpannableString
import android.text.style.TypefaceSpan
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup

import dev.hermes.androset.R
import dev.hermes.androset.catalog.TweakCatalog
import dev.hermes.androset.core.FailureReason
import dev.hermes.androset.core.OpResult
import dev.hermes.androset.core.humanHint
import dev.hermes.androset.exec.Backend
import dev.hermes.androset.exec.Capabilities
import dev.hermes.androset.model.Risk
import dev.hermes.androset.model.Tweak
import dev.hermes.androset.model.TweakOption
import dev.hermes.androset.state.TweakExecutor

import java.util.concurrent.Executors

/**
 * Dashboard single-screen.
 *
 * Le righe non supportate (api fuori range o accesso insufficiente) non
 * spariscono: restano in lista, con tap che apre il setup.
 */
class MainActivity : AppCompatActivity(), TweakAdapter.Callbacks {

    /**
     * Created in onCreate and then used only from io tasks, except for commandPreview in
     * showDetails, which is called on the UI thread.
     */
    private lateinit var executor: TweakExecutor
    private lateinit var list: RecyclerView
    private lateinit var backendBadge: TextView
    private lateinit var statusLine: TextView
    private lateinit var filterGroup: ChipGroup
    private lateinit var blockedLine: TextView
    private lateinit var adapter: TweakAdapter

    // Un thread solo: letture e scritture sulle impostazioni restano in ordine.
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Last loaded status per tweak id. It is cleared and refilled only inside refresh's UI-thread
     * block, so readers on the UI thread never see a half-filled map.
     */
    private val statuses = mutableMapOf<String, TweakExecutor.Status>()
    /**
     * Null until the first refresh finishes; showSetupDialog then prints "?" as the current level
     * and hides the root grant button.
     */
    private var capabilities: Capabilities? = null
    /**
     * Chosen by the filter chips and read by matches; a filter change rebuilds rows from the
     * cached statuses without a reload.
     */
    private var filter = Filter.ALL

    /**
     * Each label is the chip text; the declaration order is also the chip order that
     * buildFilterChips relies on.
     */
    private enum class Filter(val label: String) { ALL("tutte"), DEPRECATED("desuete"), MODIFIED("modificate") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        Insets.applySystemBars(this)

        executor = TweakExecutor(this)
        list = findViewById(R.id.list)
        backendBadge = findViewById(R.id.backendBadge)
        statusLine = findViewById(R.id.statusLine)
        filterGroup = findViewById(R.id.filterGroup)
        blockedLine = findViewById(R.id.blockedLine)

        blockedLine.setOnClickListener { showSetupDialog() }

        adapter = TweakAdapter(this, this)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        // Every refresh submits a freshly built row list, so change animations are turned off.
        list.itemAnimator = null

        findViewById<TextView>(R.id.btnSetup).setOnClickListener { showSetupDialog() }
        findViewById<TextView>(R.id.btnConsole).setOnClickListener {
            startActivity(Intent(this, ConsoleActivity::class.java))
        }
        findViewById<TextView>(R.id.btnRestoreAll).setOnClickListener { confirmRestoreAll() }
        findViewById<TextView>(R.id.btnPresets).setOnClickListener { showPresets(it) }

        buildFilterChips()
        refresh()
    }

    override fun onResume() {
        super.onResume()
        // Il livello di accesso cambia quando l'utente torna dalle
        // impostazioni di sistema: va riletto ogni volta.
        refresh()
    }

    override fun onDestroy() {
        // shutdownNow drops queued tasks and interrupts the running one, so their UI posts may
        // never come; refresh checks isShutdown for the same reason.
        io.shutdownNow()
        super.onDestroy()
    }

    // ---------- dati ----------

    private fun refresh() {
        // A task that ends after onDestroy still posts its refresh; the io thread is gone by then.
        if (io.isShutdown) return
        io.execute {
            // If reading capabilities throws or yields null, the whole refresh is skipped and the
            // screen keeps its previous state.
            val caps = runCatching { executor.capabilities() }.getOrNull() ?: return@execute
            // Statuses for every tweak are loaded, not only the visible ones, because the filter,
            // counters and banner all work on the whole catalog.
            val loaded = TweakCatalog.all.associate { it.id to executor.statusOf(it, caps) }
            runOnUiThread {
                capabilities = caps
                statuses.clear()
                statuses.putAll(loaded)
                renderBadge(caps)
                rebuildRows()
            }
        }
    }

    private fun renderBadge(caps: Capabilities) {
        backendBadge.text = caps.badge()
        // The when is an expression with no else branch, so every Backend value needs its own
        // colour branch here.
        val color = when (caps.best) {
            Backend.ROOT -> R.color.accent
            Backend.SECURE_SETTINGS -> R.color.accent
            Backend.SYSTEM_SETTINGS -> R.color.warn
            Backend.NONE -> R.color.danger
        }
        backendBadge.setTextColor(ContextCompat.getColor(this, color))
    }

    private fun rebuildRows() {
        val rows = mutableListOf<TweakAdapter.Row>()
        // A category header is added only when at least one of its tweaks passes the filter. With
        // the MODIFIED filter and one pending tweak, the list holds exactly one Section and one
        // Item.
        TweakCatalog.byCategory.forEach { (category, tweaks) ->
            val visible = tweaks.filter { matches(it) }
            if (visible.isEmpty()) return@forEach
            rows += TweakAdapter.Row.Section(category)
            visible.forEach { rows += TweakAdapter.Row.Item(it) }
        }
        adapter.submit(rows)

        // Counts come from the statuses map, which covers the whole catalog, so the line ignores
        // the active filter. For example, with 3 deprecated and 2 pending tweaks it reads "… · 3
        // desuete · 2 modificate · snapshot attivo".
        val modified = statuses.count { it.value.pending }
        val deprecated = TweakCatalog.all.count { it.isDeprecated }
        statusLine.text = buildString {
            append("api ${Build.VERSION.SDK_INT}")
            append(" · ${TweakCatalog.all.size} tweak")
            append(" · $deprecated desuete")
            append(" · $modified modificate")
            if (modified > 0) append(" · snapshot attivo")
        }
        renderBlockedBanner()
    }

    /**
     * Riassume in una riga perché ci sono righe bloccate. Le righe bloccate
     * restano in lista.
     */
    private fun renderBlockedBanner() {
        // Only statuses whose blocked field is non-null count; no reasons hides the banner.
        val reasons = statuses.values.mapNotNull { it.blocked }
        if (reasons.isEmpty()) {
            blockedLine.visibility = View.GONE
            return
        }
        // API-level blocks are reported apart from access blocks, because changing access does not
        // help them.
        val apiLocked = reasons.count { it == FailureReason.UNSUPPORTED_API_LEVEL }
        val gated = reasons.filterNot { it == FailureReason.UNSUPPORTED_API_LEVEL }
        // Mostra il motivo che chiude più righe, non tutti.
        val dominant = gated.groupingBy { it }.eachCount().maxByOrNull { it.value }?.key
        // With reasons [API, API, X, X, Y], apiLocked is 2, gated has size 3 and dominant is X.
        // The text reads "⛔ 2 non supportate …  ·  3 bloccate (hint of X) → setup", so the number
        // counts every gated row while the hint names only X.
        blockedLine.text = buildString {
            append("⛔ ")
            if (apiLocked > 0) append("$apiLocked non supportate su api ${Build.VERSION.SDK_INT}")
            if (dominant != null) {
                if (apiLocked > 0) append("  ·  ")
                append("${gated.size} bloccate (${dominant.humanHint()}) → setup")
            }
        }
        blockedLine.visibility = View.VISIBLE
    }

    private fun matches(tweak: Tweak): Boolean = when (filter) {
        Filter.ALL -> true
        Filter.DEPRECATED -> tweak.isDeprecated
        // A tweak with no loaded status does not count as modified.
        Filter.MODIFIED -> statuses[tweak.id]?.pending == true
    }

    /**
     * Callback used by the adapter to draw each row from the same cached map.
     */
    override fun statusOf(tweak: Tweak) = statuses[tweak.id]

    // ---------- interazioni ----------

    override fun onOption(tweak: Tweak, option: TweakOption) {
        val status = statuses[tweak.id]
        // A blocked row never starts a write; it sends the user to the setup dialog instead.
        if (status?.blocked != null) {
            showSetupDialog()
            return
        }
        // HIGH-risk tweaks need explicit confirmation. The message shows an empty option value as
        // two quote marks so an empty write stays visible.
        if (tweak.risk == Risk.HIGH) {
            dialogBuilder()
                .setTitle(tweak.title)
                .setMessage("Alto impatto: ${tweak.summary}\n\n" +
                    "scrivo ${tweak.targetLabel} = ${option.raw.ifEmpty { "\"\"" }}")
                .setPositiveButton("applica") { _, _ -> performApply(tweak, option) }
                .setNegativeButton("annulla", null)
                .show()
            return
        }
        performApply(tweak, option)
    }

    /**
     * The field is prefilled with the current raw value when one is loaded. The text is sent to
     * applyRaw as typed, with no trimming or checks in this method.
     */
    override fun onCustomValue(tweak: Tweak) {
        val input = EditText(this).apply {
            typeface = Typeface.MONOSPACE
            textSize = 13f
            hint = tweak.control.freeTextHint ?: "valore"
            setText(statuses[tweak.id]?.currentRaw ?: "")
            setPadding(dp(16), dp(12), dp(16), dp(12))
        }
        dialogBuilder()
            .setTitle(tweak.title)
            .setView(LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; addView(input) })
            .setPositiveButton("applica") { _, _ ->
                val raw = input.text.toString()
                // The write runs on io, so it stays in order with any refresh or apply already
                // queued.
                io.execute {
                    val result = executor.applyRaw(tweak, raw)
                    runOnUiThread { toast(resultMessage(tweak, result)); refresh() }
                }
            }
            .setNegativeButton("annulla", null)
            .show()
    }

    /**
     * Long press opens the detail dialog; a plain tap on a blocked row opens setup.
     */
    override fun onLongPress(tweak: Tweak) = showDetails(tweak)

    override fun onBlockedTap(tweak: Tweak) = showSetupDialog()

    private fun performApply(tweak: Tweak, option: TweakOption) {
        io.execute {
            val result = executor.apply(tweak, option)
            runOnUiThread { toast(resultMessage(tweak, result)); refresh() }
        }
    }

    /**
     * Generic over T so it serves apply, applyRaw and restore results alike. A failure shows the
     * reason's hint plus at most 90 characters of detail.
     */
    private fun <T> resultMessage(tweak: Tweak, result: OpResult<T>): String = when (result) {
        is OpResult.Ok -> "${tweak.title}: applicato"
        is OpResult.Failed -> buildString {
            append("${tweak.title}: ${result.reason.humanHint()}")
            if (result.detail.isNotBlank()) append(" — ${result.detail.take(90)}")
        }
    }

    // ---------- dettaglio + storico ----------

    private fun showDetails(tweak: Tweak) {
        val status = statuses[tweak.id]
        // The command preview uses the current value when it is non-empty, else the default, else
        // an empty string.
        val raw = status?.currentRaw?.takeIf { it.isNotEmpty() } ?: tweak.defaultValue ?: ""
        val command = executor.commandPreview(tweak, raw)
        val body = buildString {
            appendLine("target   ${tweak.targetLabel}")
            // A read error is shown as "?", which keeps it apart from a value that reads as null.
            appendLine("valore   ${if (status?.readError == true) "? (non leggibile)" else status?.currentRaw ?: "null"}")
            appendLine("default  ${tweak.defaultValue ?: "—"}")
            appendLine("api      ${tweak.minApi}..${if (tweak.maxApi == Int.MAX_VALUE) "∞" else tweak.maxApi}")
            appendLine("accesso  ${if (tweak.requiresRoot) "root" else "vedi [setup]"}")
            appendLine("risk     ${tweak.risk.name.lowercase()}")
            appendLine()
            append("comando\n$command")
        }
        val message = SpannableString(body).apply {
            // The monospace span covers the whole body so the padded labels line up.
            setSpan(TypefaceSpan("monospace"), 0, length, 0)
        }
        val dialog = dialogBuilder()
            .setTitle(tweak.title)
            .setMessage(message)
            .setPositiveButton("default") { _, _ ->
                val v = tweak.defaultValue
                io.execute {
                    // The Ok(null) branch does nothing, since the button is disabled when there is
                    // no default.
                    val result = if (v != null) executor.applyRaw(tweak, v) else OpResult.Ok(null)
                    runOnUiThread { toast(resultMessage(tweak, result)); refresh() }
                }
            }
            .setNeutralButton("originale") { _, _ ->
                io.execute {
                    // Restore is given only the tweak; the value to restore comes from the
                    // executor.
                    val result = executor.restore(tweak)
                    runOnUiThread {
                        toast(if (result.isOk) "${tweak.title}: ripristinato" else resultMessage(tweak, result))
                        refresh()
                    }
                }
            }
            .setNegativeButton("copia") { _, _ ->
                copyToClipboard(command)
                toast("comando copiato")
            }
            .show()
        // AlertDialog creates its buttons only in show(), so they can be enabled or disabled only
        // after that call. Restore is allowed only for a pending tweak, and default only when the
        // tweak has one.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).isEnabled = status?.pending == true
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = tweak.defaultValue != null
    }

    private fun confirmRestoreAll() {
        // The count shown in the dialog comes from the cached statuses and may differ from what
        // restoreAll later finds.
        val pending = statuses.count { it.value.pending }
        if (pending == 0) { toast("niente da ripristinare"); return }
        dialogBuilder()
            .setTitle("ripristina tutto")
            .setMessage("Riporto $pending tweak ai valori precedenti ad androset.")
            .setPositiveButton("ripristina") { _, _ ->
                io.execute {
                    // The executor gets the whole catalog keyed by id and returns the restored and
                    // failed counts as a pair.
                    val (restored, failed) = executor.restoreAll(TweakCatalog.all.associateBy { it.id })
                    runOnUiThread {
                        toast("ripristinati $restored" + if (failed > 0) " · falliti $failed" else "")
                        refresh()
                    }
                }
            }
            .setNegativeButton("annulla", null)
            .show()
    }

    // ---------- preset ----------

    private fun showPresets(anchor: View) {
        val popup = PopupMenu(this, anchor)
        // Each item id is the preset's index in Presets.all, which the click handler uses to look
        // it up again.
        Presets.all.forEachIndexed { index, preset -> popup.menu.add(0, index, index, preset.name) }
        popup.setOnMenuItemClickListener { item ->
            applyPreset(Presets.all[item.itemId])
            true
        }
        popup.show()
    }

    private fun applyPreset(preset: Presets.Preset) {
        // Steps run in order on io, and a failed step does not stop the ones after it. Skipped
        // unknown ids count as neither ok nor failed.
        io.execute {
            var ok = 0
            var failed = 0
            preset.steps.forEach { step ->
                // Gli step con un id non presente nel catalogo vengono saltati.
                val tweak = TweakCatalog.find(step.tweakId) ?: return@forEach
                when (executor.applyRaw(tweak, step.raw)) {
                    is OpResult.Ok -> ok++
                    is OpResult.Failed -> failed++
                }
            }
            runOnUiThread {
                toast("${preset.name}: ok $ok" + if (failed > 0) " · falliti $failed" else "")
                refresh()
            }
        }
    }

    // ---------- setup ----------

    private fun showSetupDialog() {
        val caps = capabilities
        // The command is built with this app's own package name, so copying it grants the
        // permission to this app.
        val adbCommand = "adb shell pm grant $packageName android.permission.WRITE_SECURE_SETTINGS"
        val message = buildString {
            appendLine("livello attuale  ${caps?.badge() ?: "?"}")
            appendLine()
            appendLine("1 · WRITE_SETTINGS — namespace system")
            appendLine("    Impostazioni → App → androset → Modifica impostazioni di sistema")
            appendLine()
            appendLine("2 · WRITE_SECURE_SETTINGS — namespace global/secure")
            appendLine("    $adbCommand")
            appendLine()
            appendLine("3 · root — tweak basati su comandi shell")
            appendLine("    su -c id  →  uid=0")
            appendLine()
            append("Con 2 o 3 attivi le scritture passano dall'app; senza, le righe\n" +
                "restano visibili ma bloccate (⛔).")
        }
        val builder = dialogBuilder()
            .setTitle("permessi")
            .setMessage(message)
            .setPositiveButton("impostazioni") { _, _ -> openWriteSettingsScreen() }
            .setNeutralButton("copia adb") { _, _ ->
                copyToClipboard(adbCommand)
                toast("comando adb copiato")
            }
            .setNegativeButton("chiudi", null)
        // A second setNeutralButton replaces "copia adb". With root but no secure-write access,
        // the neutral button grants the permission through su instead.
        if (caps != null && caps.root && !caps.writeSecure) {
            builder.setNeutralButton("concedi (root)") { _, _ ->
                io.execute {
                    val result = executor.shell.runRoot(
                        "pm grant $packageName android.permission.WRITE_SECURE_SETTINGS")
                    runOnUiThread {
                        toast(when (result) {
                            is OpResult.Ok -> "WRITE_SECURE_SETTINGS concesso"
                            is OpResult.Failed -> "grant fallito: ${result.detail.take(80)}"
                        })
                        // After a grant the capabilities change, so the refresh re-reads them
                        // along with the badge.
                        refresh()
                    }
                }
            }
        }
        builder.show()
    }

    private fun openWriteSettingsScreen() {
        val uri = Uri.parse("package:$packageName")
        val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, uri)
        // Some devices have no screen for this intent; the failure becomes a toast that tells the
        // user to grant the permission by hand.
        try {
            startActivity(intent)
        } catch (e: Exception) {
            toast("schermata non disponibile: concedi il permesso a mano")
        }
    }

    // ---------- helpers ----------

    private fun buildFilterChips() {
        // Clearing first keeps child i in line with Filter.entries[i], which the click handler
        // relies on when restyling.
        filterGroup.removeAllViews()
        Filter.entries.forEach { entry ->
            val chip = Chip(this).apply {
                text = entry.label
                ChipStyling.apply(this@MainActivity, this, entry == filter)
                setOnClickListener {
                    filter = entry
                    // Riallinea lo stile di ogni chip al filtro scelto.
                    (0 until filterGroup.childCount).forEach { i ->
                        val c = filterGroup.getChildAt(i) as? Chip ?: return@forEach
                        // The child index doubles as the Filter index, so chip i is styled as
                        // selected only when entries[i] is the chosen filter.
                        val which = Filter.entries.getOrNull(i) ?: return@forEach
                        ChipStyling.apply(this@MainActivity, c, which == filter)
                    }
                    rebuildRows()
                }
            }
            filterGroup.addView(chip)
        }
    }

    /**
     * All dialogs here share one theme overlay through this builder.
     */
    private fun dialogBuilder() = AlertDialog.Builder(this, R.style.ThemeOverlay_Androset_Dialog)

    private fun copyToClipboard(text: String) {
        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("androset", text))
    }

    private fun toast(message: String) =
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    /**
     * Truncates toward zero: at density 2.75, 16 becomes 44 and 12 becomes 33 pixels.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
