/*
 * Feeds a RecyclerView from a flat list that mixes category headers and tweak cards, with a view
 * type per row so each kind gets its own layout and holder. All data comes in through submit,
 * which replaces the list and redraws every row. Binding a card asks the Callbacks for that
 * tweak's live status and uses it to fill the value badge, the pending stripe, the warning note
 * and the state of its switch or chips. User actions go back out through the Callbacks, and a
 * blocked status makes option picks do nothing and sends a plain tap to onBlockedTap.
 */
package dev.hermes.androset.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.materialswitch.MaterialSwitch
import dev.hermes.androset.R
import dev.hermes.androset.model.ControlRender
import dev.hermes.androset.model.Risk
import dev.hermes.androset.model.Tweak
import dev.hermes.androset.model.TweakCategory
import dev.hermes.androset.model.TweakOption
import dev.hermes.androset.state.TweakExecutor

/**
 * Two row types behind one adapter: category section headers and tweak
 * cards.
 */
class TweakAdapter(
    private val context: Context,
    private val callbacks: Callbacks,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * getItemViewType and onBindViewHolder both switch on this sealed type, so a new Row kind
     * needs a branch in each plus its own holder.
     */
    sealed interface Row {
        data class Section(val category: TweakCategory) : Row
        data class Item(val tweak: Tweak) : Row
    }

    interface Callbacks {
        fun onOption(tweak: Tweak, option: TweakOption)
        fun onCustomValue(tweak: Tweak)
        fun onBlockedTap(tweak: Tweak)
        fun onLongPress(tweak: Tweak)
        /**
         * Called on every card bind. A null result shows the badge as "= null", not pending, not
         * blocked and with no option selected.
         */
        fun statusOf(tweak: Tweak): TweakExecutor.Status?
    }

    private val rows = mutableListOf<Row>()

    /**
     * Swaps the whole list and calls notifyDataSetChanged, so every visible row is rebound and
     * statusOf is queried again, with no diffing or item animations.
     */
    fun submit(newRows: List<Row>) {
        rows.clear(); rows.addAll(newRows)
        notifyDataSetChanged()
    }

    override fun getItemCount() = rows.size
    override fun getItemViewType(position: Int) = when (rows[position]) {
        is Row.Section -> TYPE_SECTION
        is Row.Item -> TYPE_ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_SECTION) {
            SectionHolder(inflater.inflate(R.layout.item_section, parent, false))
        } else {
            TweakHolder(inflater.inflate(R.layout.item_tweak, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val row = rows[position]) {
            is Row.Section -> (holder as SectionHolder).bind(row.category)
            is Row.Item -> (holder as TweakHolder).bind(row.tweak)
        }
    }

    private inner class SectionHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val title: TextView = view.findViewById(R.id.sectionTitle)
        private val hint: TextView = view.findViewById(R.id.sectionHint)
        fun bind(category: TweakCategory) {
            title.text = category.title
            hint.text = category.hint
        }
    }

    private inner class TweakHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val stripe: View = view.findViewById(R.id.stripe)
        private val title: TextView = view.findViewById(R.id.title)
        private val valueBadge: TextView = view.findViewById(R.id.valueBadge)
        private val keyLine: TextView = view.findViewById(R.id.keyLine)
        private val summary: TextView = view.findViewById(R.id.summary)
        private val note: TextView = view.findViewById(R.id.note)
        private val toggle: MaterialSwitch = view.findViewById(R.id.toggle)
        private val chips: ChipGroup = view.findViewById(R.id.chips)

        fun bind(tweak: Tweak) {
            // blocked is non-null exactly when the tweak counts as blocked below, for the key line
            // mark, the controls and the tap handler.
            val status = callbacks.statusOf(tweak)
            val blocked = status?.blocked

            title.text = tweak.title
            // One plain line of hard facts: target + risk (+ reboot, +
            // blocked). The summary gets its own row.
            keyLine.text = buildString {
                append(tweak.targetLabel)
                // LOW risk adds nothing; any other risk appends its enum name in lower case.
                if (tweak.risk != Risk.LOW) append("  ·  risk ${tweak.risk.name.lowercase()}")
                if (tweak.requiresReboot) append("  ·  reboot")
                if (blocked != null) append("  ·  ⛔")
            }
            summary.text = tweak.summary

            // Live "current value" readout: a failed read, a null value and
            // an empty value are each shown differently.
            valueBadge.text = when {
                // readError is checked first, so a failed read shows "= ?" whatever currentRaw
                // holds. The null branch also catches a null status, which lets the later branches
                // read status.currentRaw directly.
                status?.readError == true -> "= ?"
                status?.currentRaw == null -> "= null"
                status.currentRaw == "" -> "= \"\""
                else -> "= ${status.currentRaw}"
            }
            valueBadge.setTextColor(ContextCompat.getColor(context,
                if (status?.pending == true) R.color.accent else R.color.text_dim
            ))
            // INVISIBLE rather than GONE keeps the stripe's space, so cards don't shift when a
            // tweak becomes pending.
            stripe.visibility = if (status?.pending == true) View.VISIBLE else View.INVISIBLE

            val noteText = buildString {
                status?.versionNote?.let { append("⚠ $it") }
                // A version note from the status wins over the tweak's own note, so at most one of
                // the two is shown.
                if (status?.versionNote == null && tweak.note != null) {
                    append("⚠ ${tweak.note}")
                }
                if (status?.readError == true) {
                    // The read-error warning goes on its own line after any earlier note.
                    if (isNotEmpty()) append("\n")
                    append("⚠ valore non leggibile da un'app: la scrittura resta possibile")
                }
            }
            // With nothing to say, the note row is removed from the layout entirely.
            if (noteText.isEmpty()) {
                note.visibility = View.GONE
            } else {
                note.visibility = View.VISIBLE
                note.text = noteText
            }

            bindControl(tweak, status, blocked != null)

            // Listeners are reassigned on every bind because holders are recycled. A tap on an
            // unblocked card does nothing.
            itemView.setOnClickListener { if (blocked != null) callbacks.onBlockedTap(tweak) }
            // Returning true consumes the long press.
            itemView.setOnLongClickListener { callbacks.onLongPress(tweak); true }
        }

        private fun bindControl(tweak: Tweak, status: TweakExecutor.Status?, isBlocked: Boolean) {
            val control = tweak.control
            // The switch path needs at least two options: index 0 means off and index 1 means on.
            if (control.render == ControlRender.SWITCH) {
                chips.visibility = View.GONE
                toggle.visibility = View.VISIBLE
                val onOption = control.options[1]
                // Dropping the listener first stops the checked state set below from firing
                // onOption with a listener left over from a recycled holder.
                toggle.setOnCheckedChangeListener(null)
                toggle.isChecked = status?.isSelected(onOption, tweak.kind) == true
                toggle.isEnabled = !isBlocked
                toggle.setOnCheckedChangeListener { _, checked ->
                    // Map the switch straight to options[0] (off) / options[1] (on).
                    callbacks.onOption(tweak, control.options[if (checked) 1 else 0])
                }
            } else {
                toggle.visibility = View.GONE
                chips.visibility = View.VISIBLE
                // Chips are rebuilt on each bind, so ones left over from the previously bound
                // tweak are cleared.
                chips.removeAllViews()
                control.options.forEach { opt ->
                    chips.addView(makeChip(opt.label, status?.isSelected(opt, tweak.kind) == true, !isBlocked) {
                        if (!isBlocked) callbacks.onOption(tweak, opt)
                    })
                }
                // The custom chip is never shown as checked and leads to onCustomValue instead of
                // a fixed option.
                if (control.freeTextHint != null) {
                    chips.addView(makeChip("+ custom", false, !isBlocked) {
                        if (!isBlocked) callbacks.onCustomValue(tweak)
                    })
                }
            }
        }

        /**
         * Look is set by ChipStyling from checked and enabled. The click always runs onPick, and
         * the callers guard it with isBlocked.
         */
        private fun makeChip(label: String, checked: Boolean, enabled: Boolean, onPick: () -> Unit): Chip {
            return Chip(context).apply {
                text = label
                ChipStyling.apply(context, this, checked, enabled)
                setOnClickListener { onPick() }
            }
        }
    }

    private fun dp(value: Float): Float = value * context.resources.displayMetrics.density

    private companion object {
        /**
         * These values only pick the holder, and onCreateViewHolder treats any type other than
         * TYPE_SECTION as a card.
         */
        const val TYPE_SECTION = 0
        const val TYPE_ITEM = 1
    }
}
