package dev.hermes.androset.core

import dev.hermes.androset.model.ValueKind

/**
 * Confronto tra due valori secondo il loro kind.
 *
 * Semantica per kind:
 * - INT/FLOAT compara numericamente sul valore parsato, evitando falsi "non applicato"
 *   per differenze di formato (leading zero, spazi).
 *   FLOAT tollera un epsilon (0.0001).
 * - TEXT: `null` e il vuoto `""` coincidono sempre; gli spazi ai bordi sono ignorati.
 */
fun valuesMatch(a: String?, b: String?, kind: ValueKind): Boolean = when (kind) {
    // An unparsable value never matches, even against the identical string ("abc" vs "abc" is
    // false), while " 07" vs "7" matches.
    ValueKind.INT -> a?.trim()?.toIntOrNull() != null &&
            b?.trim()?.toIntOrNull() != null &&
            a.trim().toInt() == b.trim().toInt()

    ValueKind.FLOAT -> {
        val fa = a?.trim()?.toDoubleOrNull()
        val fb = b?.trim()?.toDoubleOrNull()
        // Strictly below the tolerance: 1.00005 vs 1.0 matches, 1.0002 vs 1.0 does not, and "NaN"
        // never matches.
        fa != null && fb != null && kotlin.math.abs(fa - fb) < 0.0001
    }

    ValueKind.TEXT -> a.orEmpty().trim() == b.orEmpty().trim()
}
