/*
 * Applies, verifies and restores Android settings tweaks and root-shell tweaks, keeping a revert
 * record for each tweak it changes. Reads go through the content resolver, or for shell tweaks to
 * the last value stored in RevertStore, and statusOf adds API-range, root and permission checks to
 * that read. applyRaw checks, records the pre-write value, writes, reads back to verify and then
 * marks the record applied. restore writes back the recorded original or default, runs an undo
 * command or deletes the key, and closes the record only on success. commandPreview builds the
 * same command text that writeViaShell runs.
 */
package dev.hermes.androset.state

import android.content.Context
import android.os.Build
import android.provider.Settings

import dev.hermes.androset.core.ConsoleLog
import dev.hermes.androset.core.FailureReason
import dev.hermes.androset.core.OpResult
import dev.hermes.androset.core.valuesMatch
import dev.hermes.androset.exec.BackendProbe
import dev.hermes.androset.exec.Capabilities
import dev.hermes.androset.exec.ShellEngine
import dev.hermes.androset.model.SettingNamespace
import dev.hermes.androset.model.Tweak
import dev.hermes.androset.model.TweakOption
import dev.hermes.androset.model.TweakSource
import dev.hermes.androset.model.ValueKind

class TweakExecutor(private val context: Context) {

    /**
     * The same engine is handed to BackendProbe and runs every root command in this class.
     */
    val shell = ShellEngine()
    private val probe = BackendProbe(context, shell)
    private val store = RevertStore(context)
    /**
     * A getter, so the resolver is fetched from the context on each use rather than held.
     */
    private val resolver get() = context.contentResolver

    fun capabilities(): Capabilities = probe.snapshot()

    /**
     * Counts revert records that have been begun and not yet finished, which includes records left
     * open by failed restores.
     */
    fun modifiedCount(): Int = store.pendingIds().size

    // --- letture ---------------------------------------------------------

    fun readRaw(tweak: Tweak): String? = readResult(tweak).valueOrNull()

    /**
     * Setting reads can fail with READ_ERROR, but shell reads always return Ok, possibly holding
     * null.
     */
    fun readResult(tweak: Tweak): OpResult<String?> = when (val s = tweak.source) {
        is TweakSource.Setting -> readSetting(s)
        is TweakSource.Shell -> OpResult.Ok(store.get(tweak.id)?.appliedRaw?.takeIf { it.isNotEmpty() })
        // Uno Shell non ha un valore leggibile: si usa l'ultimo valore
        // applicato registrato nel revert store, se non vuoto.
    }

    /**
     * Any exception becomes READ_ERROR naming the key and exception class, while a key that does
     * not exist comes back as Ok(null).
     */
    private fun readSetting(s: TweakSource.Setting): OpResult<String?> = try {
        OpResult.Ok(
            when (s.namespace) {
                SettingNamespace.SYSTEM -> Settings.System.getString(resolver, s.key)
                SettingNamespace.GLOBAL -> Settings.Global.getString(resolver, s.key)
                SettingNamespace.SECURE -> Settings.Secure.getString(resolver, s.key)
            },
        )
    } catch (e: Exception) {
        OpResult.Failed(FailureReason.READ_ERROR, "${s.key}: ${e.javaClass.simpleName}")
    }

    // --- stato -----------------------------------------------------------

    fun versionNote(tweak: Tweak): String? = when {
        // maxApi e' l'ultimo livello supportato
        Build.VERSION.SDK_INT > tweak.maxApi -> "rimossa in api ${tweak.maxApi + 1}"
        // With minApi 26 and maxApi 30, SDK 31 gives "rimossa in api 31", SDK 24 gives "richiede
        // api 26" and SDK 28 gives null.
        Build.VERSION.SDK_INT < tweak.minApi -> "richiede api ${tweak.minApi}"
        else -> null
    }

    /**
     * Only the first matching reason is reported, in the order API level, then root, then settings
     * permission. The value is read even when the tweak is blocked, so a blocked tweak still shows
     * its current value.
     */
    fun statusOf(tweak: Tweak, caps: Capabilities): Status {
        val blocked = when {
            versionNote(tweak) != null -> FailureReason.UNSUPPORTED_API_LEVEL
            tweak.requiresRoot && !caps.root -> FailureReason.NO_ROOT
            else -> permissionGap(tweak, caps)
        }
        val read = readResult(tweak)
        return Status(
            currentRaw = read.valueOrNull(),
            blocked = blocked,
            pending = store.get(tweak.id) != null,
            versionNote = versionNote(tweak),
            readError = read is OpResult.Failed,
        )
    }

    data class Status(
        val currentRaw: String?,
        val blocked: FailureReason?,
        val pending: Boolean,
        val versionNote: String?,
        /** La lettura del valore corrente e' fallita. */
        val readError: Boolean = false,
    ) {
        /**
         * Any block reason, including an API-range note, makes the tweak not applicable.
         */
        val applicable get() = blocked == null && versionNote == null
        fun isSelected(option: TweakOption, kind: ValueKind) =
            valuesMatch(currentRaw, option.raw, kind)
    }

    /**
     * Root removes the gap because writeSetting falls back to a root shell. Otherwise SYSTEM needs
     * writeSystem, and both GLOBAL and SECURE need writeSecure.
     */
    private fun permissionGap(tweak: Tweak, caps: Capabilities): FailureReason? {
        // Shell tweaks need no settings permission. Their root requirement comes from requiresRoot.
        val s = tweak.source as? TweakSource.Setting ?: return null // Shell passa per root
        if (caps.root) return null
        val ok = when (s.namespace) {
            SettingNamespace.SYSTEM -> caps.writeSystem
            else -> caps.writeSecure
        }
        return if (ok) null else missingPermission(s.namespace)
    }

    /** The permission that a resolver write to this namespace needs. */
    private fun missingPermission(namespace: SettingNamespace) =
        if (namespace == SettingNamespace.SYSTEM) FailureReason.NO_WRITE_SETTINGS
        else FailureReason.NO_WRITE_SECURE_SETTINGS

    // --- apply -----------------------------------------------------------

    fun apply(tweak: Tweak, option: TweakOption): OpResult<String?> =
        applyRaw(tweak, option.raw, option.match)

    /** Applica un valore grezzo libero. */
    fun applyRaw(tweak: Tweak, raw: String, expect: String? = null): OpResult<String?> {
        // These checks run in the same order as statusOf, so apply fails with the reason that the
        // status showed.
        versionNote(tweak)?.let { return OpResult.Failed(FailureReason.UNSUPPORTED_API_LEVEL, it) }
        // A fresh snapshot is taken, so a permission granted since the last status check is seen
        // here.
        val caps = probe.snapshot()
        if (tweak.requiresRoot && !caps.root)
            return OpResult.Failed(FailureReason.NO_ROOT, "comando shell: serve root")
        permissionGap(tweak, caps)?.let { return OpResult.Failed(it, "permesso mancante") }

        // Registra il valore corrente prima di scrivere
        val current = readResult(tweak)
        // This is captured before begin, so a failure can tell whether a record existed before
        // this call. A record from an earlier apply is left open when the write fails.
        val wasPending = store.get(tweak.id) != null
        // Whether the read succeeded is stored too. Restore uses that flag to choose between the
        // recorded original and the tweak default.
        store.begin(tweak.id, current.valueOrNull(), current.isOk)

        // The write result is checked before any verification, so a write that fails is never
        // verified.
        val wrote = when (val s = tweak.source) {
            is TweakSource.Setting -> writeSetting(s, raw, caps)
            is TweakSource.Shell -> writeShell(s, raw)
        }
        if (wrote is OpResult.Failed) {
            // Se il tweak non era gia' in sospeso, la voce aperta viene chiusa
            if (!wasPending) store.finish(tweak.id)
            return wrote
        }

        // Verification reads the value back after a successful write. A mismatch is treated like a
        // write failure, so a newly opened record is closed.
        val verified = when (val s = tweak.source) {
            is TweakSource.Setting -> verifySetting(s, raw)
            is TweakSource.Shell -> verifyShell(s, expect)
        }
        if (verified is OpResult.Failed) {
            if (!wasPending) store.finish(tweak.id)
            return verified
        }
        // The stored raw value is what readResult later returns for shell tweaks.
        store.markApplied(tweak.id, raw)
        // An empty value is logged as "" so that it stays visible.
        ConsoleLog.append(ConsoleLog.Kind.OK, "applicato ${tweak.targetLabel} = ${raw.ifEmpty { "\"\"" }}")
        return OpResult.Ok(raw)
    }

    /**
     * The resolver is preferred whenever the namespace permission is held. Without it, the root
     * shell is used, and permissionGap has already rejected the case without root.
     */
    private fun writeSetting(s: TweakSource.Setting, raw: String, caps: Capabilities): OpResult<Unit> {
        val canResolver = when (s.namespace) {
            SettingNamespace.SYSTEM -> caps.writeSystem
            else -> caps.writeSecure
        }
        return if (canResolver) writeViaResolver(s, raw)
        else writeViaShell(s, raw) // altrimenti via shell root
    }

    /**
     * INT and FLOAT values are trimmed and then parsed, while TEXT is written exactly as given.
     * For example, " 42 " for INT writes 42. "4.2" for INT throws NumberFormatException, a
     * subclass of IllegalArgumentException, and so yields TYPE_MISMATCH.
     */
    private fun writeViaResolver(s: TweakSource.Setting, raw: String): OpResult<Unit> = try {
        when (s.kind) {
            ValueKind.INT -> putInt(s.namespace, s.key, raw.trim().toInt())
            ValueKind.FLOAT -> putFloat(s.namespace, s.key, raw.trim().toFloat())
            ValueKind.TEXT -> putString(s.namespace, s.key, raw)
        }
        // Logged only after the put returns without throwing.
        ConsoleLog.append(ConsoleLog.Kind.COMMAND, "put ${s.namespace}:${s.key} = '$raw'")
        OpResult.Ok(Unit)
    } catch (e: SecurityException) {
        // A refused write is reported as the permission its namespace needs, as in statusOf.
        OpResult.Failed(missingPermission(s.namespace), e.message.orEmpty())
    } catch (e: IllegalArgumentException) {
        // Di un valore mal formattato va dato conto per nome,
        // non con un generico "errore di scrittura"
        OpResult.Failed(FailureReason.TYPE_MISMATCH, e.message ?: "valore non valido per ${s.key}")
    }

    /**
     * putInt, putFloat and putString each pick the Settings table from the namespace. The boolean
     * result of each put is not checked.
     */
    private fun putInt(ns: SettingNamespace, key: String, v: Int) = when (ns) {
        SettingNamespace.SYSTEM -> Settings.System.putInt(resolver, key, v)
        SettingNamespace.GLOBAL -> Settings.Global.putInt(resolver, key, v)
        SettingNamespace.SECURE -> Settings.Secure.putInt(resolver, key, v)
    }

    private fun putFloat(ns: SettingNamespace, key: String, v: Float) = when (ns) {
        SettingNamespace.SYSTEM -> Settings.System.putFloat(resolver, key, v)
        SettingNamespace.GLOBAL -> Settings.Global.putFloat(resolver, key, v)
        SettingNamespace.SECURE -> Settings.Secure.putFloat(resolver, key, v)
    }

    private fun putString(ns: SettingNamespace, key: String, v: String) = when (ns) {
        SettingNamespace.SYSTEM -> Settings.System.putString(resolver, key, v)
        SettingNamespace.GLOBAL -> Settings.Global.putString(resolver, key, v)
        SettingNamespace.SECURE -> Settings.Secure.putString(resolver, key, v)
    }

    /**
     * The raw value is shell-quoted before being inserted. String.replace substitutes every
     * "{value}" in the template, and on success the command output is discarded.
     */
    private fun writeViaShell(s: TweakSource, raw: String): OpResult<Unit> {
        val cmd = when (s) {
            is TweakSource.Setting ->
                "settings put ${s.namespace.settingsName} ${s.key} ${shell.quote(raw)}"
            is TweakSource.Shell -> s.applyTemplate.replace("{value}", shell.quote(raw))
        }
        return when (val out = shell.runRoot(cmd)) {
            is OpResult.Ok -> OpResult.Ok(Unit)
            is OpResult.Failed -> out
        }
    }

    private fun writeShell(s: TweakSource.Shell, raw: String): OpResult<Unit> =
        writeViaShell(s, raw)

    /**
     * A read failure after a successful write is reported as READ_ERROR, not as a write failure.
     * Values are compared per kind by valuesMatch.
     */
    private fun verifySetting(s: TweakSource.Setting, raw: String): OpResult<Unit> {
        val read = readSetting(s)
        val got = when (read) {
            is OpResult.Failed -> return OpResult.Failed(
                FailureReason.READ_ERROR,
                "scritto, ma la lettura e' vietata: ${s.key}",
            )
            is OpResult.Ok -> read.value
        }
        return if (valuesMatch(got, raw, s.kind)) OpResult.Ok(Unit)
        else {
            ConsoleLog.append(
                ConsoleLog.Kind.ERROR,
                "verifica fallita ${s.key}: atteso '$raw', letto '${got ?: "null"}'",
            )
            OpResult.Failed(
                FailureReason.VERIFY_MISMATCH,
                "atteso '${raw.ifEmpty { "\"\"" }}', letto '${got ?: "null"}'",
            )
        }
    }

    /**
     * Verification is skipped when the tweak declares no state query or no expected text is
     * passed. Restore and free raw values pass no expected text, so for them the check is skipped.
     * Otherwise the expected text must appear as a substring of the query output, and only the
     * first 120 characters are quoted on failure.
     */
    private fun verifyShell(s: TweakSource.Shell, expect: String?): OpResult<Unit> {
        val query = s.stateQuery ?: return OpResult.Ok(Unit) // nessuna verifica dichiarata
        expect ?: return OpResult.Ok(Unit)
        return when (val out = shell.runRoot(query)) {
            is OpResult.Failed -> out
            is OpResult.Ok ->
                if (expect in out.value.combined) OpResult.Ok(Unit)
                else OpResult.Failed(
                    FailureReason.VERIFY_MISMATCH,
                    "atteso '$expect' in: ${out.value.combined.take(120)}",
                )
        }
    }

    // --- restore ---------------------------------------------------------

    /** Ripristina l'originale registrato o, se ignoto, il valore di default del tweak. */
    fun restore(tweak: Tweak): OpResult<String?> {
        // With no record, nothing is run or logged, and the result is Ok(null).
        val rec = store.get(tweak.id) ?: return OpResult.Ok(null)
        val caps = probe.snapshot()
        // A known original wins even when it is null, meaning the key did not exist. defaultValue
        // is used only when the original could not be read.
        val target = if (rec.originalKnown) rec.originalRaw else tweak.defaultValue

        // A non-null target goes through applyRaw, which re-runs the checks, re-begins the record
        // and verifies. A null target means the original key was absent, so it is deleted or
        // undone.
        val result: OpResult<String?> = when {
            // No expected text is passed, so a shell tweak restored to a value is not verified
            // against its state query.
            target != null -> when (val a = applyRaw(tweak, target)) {
                is OpResult.Ok -> OpResult.Ok(target)
                is OpResult.Failed -> a
            }
            else -> when (val s = tweak.source) {
                is TweakSource.Shell -> when (shell.runRoot(s.undoTemplate)) {
                    is OpResult.Ok -> OpResult.Ok(null)
                    is OpResult.Failed -> OpResult
                        .Failed(FailureReason.SHELL_ERROR, s.undoTemplate)
                }
                // Nessun valore da scrivere: la chiave viene cancellata
                is TweakSource.Setting -> deleteKey(s, caps)
            }
        }
        // The record is finished only on success, so a failed restore stays pending and restoreAll
        // tries it again.
        if (result is OpResult.Ok) {
            store.finish(tweak.id)
            ConsoleLog.append(ConsoleLog.Kind.OK, "ripristinato ${tweak.targetLabel}")
        }
        return result
    }

    /**
     * Unlike writeSetting, this prefers the root shell whenever root is available and uses the
     * resolver only without it.
     */
    private fun deleteKey(s: TweakSource.Setting, caps: Capabilities): OpResult<String?> {
        val uri = when (s.namespace) {
            SettingNamespace.SYSTEM -> Settings.System.CONTENT_URI
            SettingNamespace.GLOBAL -> Settings.Global.CONTENT_URI
            SettingNamespace.SECURE -> Settings.Secure.CONTENT_URI
        }
        return try {
            if (caps.root) {
                when (val out = shell.runRoot("settings delete ${s.namespace.settingsName} ${s.key}")) {
                    is OpResult.Ok -> OpResult.Ok(null)
                    is OpResult.Failed -> out
                }
            } else {
                // The row count from delete is not checked, so a key that is already gone still
                // counts as success.
                resolver.delete(uri, "name=?", arrayOf(s.key))
                ConsoleLog.append(ConsoleLog.Kind.COMMAND, "delete ${s.namespace}:${s.key}")
                OpResult.Ok(null)
            }
        } catch (e: SecurityException) {
            OpResult.Failed(missingPermission(s.namespace), e.message.orEmpty())
        }
    }

    /** Ripristina tutti i tweak in sospeso; restituisce (riusciti, falliti). */
    fun restoreAll(tweaksById: Map<String, Tweak>): Pair<Int, Int> {
        var ok = 0
        var failed = 0
        // Each pending id is restored once. Ids with no matching tweak are finished without being
        // counted as either success or failure.
        for (id in store.pendingIds()) {
            val tweak = tweaksById[id]
            if (tweak == null) {
                // Tweak sconosciuto: la voce viene scartata
                store.finish(id); continue
            }
            when (restore(tweak)) {
                is OpResult.Ok -> ok++
                is OpResult.Failed -> failed++
            }
        }
        // For example, three pending records where one restore fails and one id is unknown give
        // (1, 1).
        return ok to failed
    }

    // --- anteprima -------------------------------------------------------

    /** Il comando che verrebbe eseguito per applicare raw. */
    fun commandPreview(tweak: Tweak, raw: String): String = when (val s = tweak.source) {
        is TweakSource.Setting -> "settings put ${s.namespace.settingsName} ${s.key} ${shell.quote(raw)}"
        is TweakSource.Shell -> s.applyTemplate.replace("{value}", shell.quote(raw))
    }
}
