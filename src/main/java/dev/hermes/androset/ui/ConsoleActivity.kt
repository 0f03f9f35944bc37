/*
 * Shows the shared ConsoleLog as one text block and keeps it current while the screen is visible.
 * The listener is registered in onStart and removed in onStop, and each notification triggers a
 * re-render on the UI thread. Each render takes a fresh snapshot, joins the entries' rendered
 * lines with newlines and scrolls to the bottom. The buttons clear the log or copy the whole
 * snapshot to the clipboard.
 */
package dev.hermes.androset.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import dev.hermes.androset.R
import dev.hermes.androset.core.ConsoleLog

/** Live execution log viewer. */
class ConsoleActivity : AppCompatActivity() {
    private lateinit var logText: TextView
    private lateinit var logScroll: ScrollView

    /**
     * This is kept in one field so the same function instance is passed to both addListener and
     * removeListener. runOnUiThread lets it be called from any thread, and it skips rendering once
     * the activity is finishing or destroyed.
     */
    private val listener: () -> Unit = {
        runOnUiThread { if (!isFinishing && !isDestroyed) render() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_console)
        // This must come after setContentView, because Insets looks up the root view by id.
        Insets.applySystemBars(this)

        logText = findViewById(R.id.logText)
        logScroll = findViewById(R.id.logScroll)
        findViewById<TextView>(R.id.btnClear).setOnClickListener {
            ConsoleLog.clear()
            render()
        }
        findViewById<TextView>(R.id.btnCopyAll).setOnClickListener {
            val text = ConsoleLog.snapshot().joinToString("\n") { it.render() }
            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("androset log", text))
            Toast.makeText(this, "log copiato", Toast.LENGTH_SHORT).show()
        }
        // The first render fills the view before onStart attaches the listener.
        render()
    }

    override fun onStart() {
        super.onStart()
        ConsoleLog.addListener(listener)
    }

    override fun onStop() {
        ConsoleLog.removeListener(listener)
        super.onStop()
    }

    private fun render() {
        val entries = ConsoleLog.snapshot()
        logText.text = if (entries.isEmpty()) {
            "nessuna operazione registrata"
        } else {
            entries.joinToString("\n") { it.render() }
        }
        // The scroll is posted so it runs after the new text is laid out; scrolling right away
        // could stop short of the last line.
        logScroll.post { logScroll.fullScroll(android.view.View.FOCUS_DOWN) }
    }
}
