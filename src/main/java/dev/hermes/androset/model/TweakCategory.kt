/*
 * Lists the groups that tweaks are sorted into. Each constant has a display title and a short
 * lowercase hint naming the kinds of settings it covers.
 */
package dev.hermes.androset.model

/** Categorie di tweak, ciascuna con titolo e breve descrizione. */
enum class TweakCategory(val title: String, val hint: String) {
    ANIMAZIONI("ANIMAZIONI", "velocità/scale globali del sistema"),
    INTERFACCIA("INTERFACCIA", "status bar, immersive mode, lock screen"),
    INPUT("INPUT", "touch, rotazione, feedback aptico"),
    DISPLAY("DISPLAY", "densità, timeout, correzione colore"),
    /**
     * The title can differ from the constant name, so display code should read title, not name.
     */
    SVILUPPO("SVILUPPO & DEBUG", "opzioni sviluppatore nascoste/rimosse"),
    RETE("RETE", "dns privato, captive portal, scansione wifi"),
    ENERGIA("ENERGIA", "doze, battery saver, standby"),
    AUDIO("AUDIO", "avvisi volume, feedback sonoro"),
    PRIVACY("PRIVACY & SICUREZZA", "verificatori, mock location, policy"),
}
