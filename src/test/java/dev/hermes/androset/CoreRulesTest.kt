/*
 * Plain unit checks of value comparison by kind and of ConsoleLog's bounded buffer and listener
 * handling.
 */
package dev.hermes.androset

import dev.hermes.androset.core.ConsoleLog
import dev.hermes.androset.core.valuesMatch
import dev.hermes.androset.model.ValueKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CoreRulesTest {

    @Test
    fun valuesMatchByKind() {
        // INT compares parsed numbers, so padding and leading zeros match, while non-numbers and
        // nulls never match. FLOAT accepts a gap of 0.00005 but not 0.0002, and NaN never matches.
        // TEXT treats null like blank and is case-sensitive.
        assertTrue(valuesMatch(" 07", "7", ValueKind.INT))
        assertFalse(valuesMatch("abc", "abc", ValueKind.INT))
        assertFalse(valuesMatch(null, null, ValueKind.INT))
        assertTrue(valuesMatch("1.00005", "1", ValueKind.FLOAT))
        assertFalse(valuesMatch("1.0002", "1.0", ValueKind.FLOAT))
        assertFalse(valuesMatch("NaN", "NaN", ValueKind.FLOAT))
        assertTrue(valuesMatch(null, " ", ValueKind.TEXT))
        assertFalse(valuesMatch("a", "A", ValueKind.TEXT))
    }

    @Test
    fun theConsoleKeepsTheNewest400Entries() {
        ConsoleLog.clear()
        var heard = 0
        val listener = { heard++; Unit }
        ConsoleLog.addListener(listener)
        // The listener is added twice but counted once: 401 appends give 401 calls, not 802.
        ConsoleLog.addListener(listener)
        (1..401).forEach { ConsoleLog.append(ConsoleLog.Kind.INFO, "line $it") }
        ConsoleLog.removeListener(listener)
        ConsoleLog.append(ConsoleLog.Kind.ERROR, "unheard")
        assertEquals(401, heard)
        val entries = ConsoleLog.snapshot()
        assertEquals(400, entries.size)
        assertEquals("line 3", entries.first().text)
        assertTrue(entries.last().render().endsWith(" !! unheard"))
    }
}
