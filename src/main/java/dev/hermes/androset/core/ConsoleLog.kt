package dev.hermes.androset.core

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Log della Console, SOLO in memoria (mai su disco). Raccoglie gli output dei comandi
 * mostrati nella scheda "Console". Limite sul numero di voci per
 * non crescere senza fine in sessioni lunghe.
 *
 * Iscrizione via listener (plain kotlin, niente flow/compose nel core). Ogni modifica
 * notifica gli ascoltatori registrati, che possono rileggere [snapshot].
 */
object ConsoleLog {

    enum class Kind { INFO, COMMAND, OK, ERROR }

    data class Entry(
        val timestampMs: Long,
        val kind: Kind,
        val text: String,
    ) {
        fun render(): String = "${synchronized(TIME_FORMAT) { TIME_FORMAT.format(Date(timestampMs)) }} ${
            when (kind) {
                Kind.INFO -> "··"
                Kind.COMMAND -> ">>"
                Kind.OK -> "ok"
                Kind.ERROR -> "!!"
            }
        } $text"

        private companion object {
            val TIME_FORMAT = SimpleDateFormat("HH:mm:ss", Locale.ITALY)
        }
    }

    private const val MAX_ENTRIES = 400
    private val entries = ArrayDeque<Entry>()
    /**
     * A set, so registering the same lambda twice keeps a single entry. Removal needs that same
     * instance.
     */
    private val listeners = mutableSetOf<() -> Unit>()

    @Synchronized
    fun append(kind: Kind, text: String) {
        entries.addLast(Entry(System.currentTimeMillis(), kind, text))
        // Oldest entries go first, so the 401st append drops the first one.
        while (entries.size > MAX_ENTRIES) entries.removeFirst()
        // Listeners are copied first, so one may remove itself while being notified. They run on
        // the caller's thread while the lock is held.
        listeners.toList().forEach { it.invoke() }
    }

    @Synchronized
    fun snapshot(): List<Entry> = entries.toList()

    @Synchronized
    fun clear() {
        entries.clear()
        listeners.toList().forEach { it.invoke() }
    }

    @Synchronized
    fun addListener(listener: () -> Unit) {
        listeners.add(listener)
    }

    @Synchronized
    fun removeListener(listener: () -> Unit) {
        listeners.remove(listener)
    }
}
