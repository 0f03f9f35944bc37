package dev.hermes.androset.state

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * Crash-safe "before every change" journal.
 *
 * Every change is recorded together with the value it replaces, so it can be
 * taken back to exactly where it was.
 *
 * This store implements a small transactional state machine per tweak:
 *
 *   begin(original)  ── persist "I am about to change X from Y"
 *   markApplied(..)  ── (optional) record exactly what we applied
 *   finish(..)       ── change fully succeeded → clean up
 *
 * `begin()` is meant to be called BEFORE the side-effect. If the process dies
 * mid-change, the pending entry survives and the original value can be
 * restored on the next launch.
 *
 * Lives in private SharedPreferences (JSON blob) so it survives process death
 * without needing a database.
 */
class RevertStore(context: Context) {

    /**
     * applicationContext stops the store holding on to an Activity.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("androset_revert", Context.MODE_PRIVATE)

    /** A record describing how to undo one tweak. */
    data class Entry(
        val tweakId: String,
        /** The value the setting had before we touched it, or null == was unset. */
        val originalRaw: String?,
        /** Whether [originalRaw] was actually observed (vs unknown). */
        val originalKnown: Boolean,
        /** The raw value we applied. Empty until [markApplied] is called. */
        val appliedRaw: String,
    )

    /** All ids that have a pending (unresolved) change. */
    fun pendingIds(): Set<String> = read().keys

    fun get(tweakId: String): Entry? {
        val obj = read()[tweakId] ?: return null
        // isNull is checked first so a stored JSON null maps back to Kotlin null, not to a string.
        return Entry(
            tweakId = tweakId,
            originalRaw = obj.let { if (it.isNull("orig")) null else it.optString("orig") },
            originalKnown = obj.optBoolean("known", false),
            appliedRaw = obj.optString("applied", ""),
        )
    }

    /** Call BEFORE mutating [tweakId]. Idempotent if already pending. */
    fun begin(tweakId: String, originalRaw: String?, originalKnown: Boolean) {
        // Keeps the first original: if begin() is called again after a partial change, the live
        // value is already changed and must not replace it.
        if (read().containsKey(tweakId)) return // keep earliest original
        val entry = JSONObject().apply {
            // JSONObject.NULL records an unset original as an explicit value; get() turns it back
            // into null.
            put("orig", originalRaw ?: JSONObject.NULL)
            put("known", originalKnown)
            put("applied", "")
        }
        write(tweakId, entry)
    }

    fun markApplied(tweakId: String, raw: String) {
        val all = read()
        // Only begin() creates entries, so marking an id that is not pending does nothing.
        val e = all[tweakId] ?: return
        e.put("applied", raw)
        write(tweakId, e)
    }

    /** Call AFTER the tweak is fully applied. Removes the journal entry. */
    fun finish(tweakId: String) {
        val all = read()
        // An unknown id writes nothing.
        if (all.remove(tweakId) != null) persist(all)
    }

    /** Wipe everything. */
    fun clear() = prefs.edit().clear().apply()

    // ---- internals --------------------------------------------------------

    private fun read(): MutableMap<String, JSONObject> {
        val raw = prefs.getString(KEY, null) ?: return mutableMapOf()
        // An unreadable or malformed blob reads as no pending entries; the next write replaces it.
        return try {
            val root = JSONObject(raw)
            val map = mutableMapOf<String, JSONObject>()
            val keys = root.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                map[k] = root.getJSONObject(k)
            }
            map
        } catch (_: Exception) {
            mutableMapOf()
        }
    }

    private fun write(tweakId: String, entry: JSONObject) {
        // Each write rereads and rewrites the whole blob, so other ids' entries are kept.
        val all = read()
        all[tweakId] = entry
        persist(all)
    }

    private fun persist(all: Map<String, JSONObject>) {
        val root = JSONObject()
        all.forEach { (k, v) -> root.put(k, v) }
        prefs.edit().putString(KEY, root.toString()).commit()
    }

    private companion object {
        const val KEY = "entries"
    }
}
