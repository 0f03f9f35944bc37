/*
 * Defines a fixed catalog of device-setting tweaks and the lookups over it. Each entry says where
 * its value lives, either as a settings key in the system, global or secure namespace with a value
 * kind, or as shell command templates. Each entry also carries the control offered to pick a
 * value, a default, optional API bounds, a risk level and flags. Small private builders keep
 * entries short, and per-category lists are paired with their category in display order, flattened
 * into one list and indexed by id. Everything is built once, in declaration order, when the object
 * is first used, and nothing here changes it afterwards.
 */
package dev.hermes.androset.catalog

import dev.hermes.androset.model.ControlRender
import dev.hermes.androset.model.Risk
import dev.hermes.androset.model.SettingNamespace
import dev.hermes.androset.model.Tweak
import dev.hermes.androset.model.TweakCategory
import dev.hermes.androset.model.TweakControl
import dev.hermes.androset.model.TweakOption
import dev.hermes.androset.model.TweakSource
import dev.hermes.androset.model.ValueKind

/**
 * A singleton whose properties are initialized top to bottom on first access, so the category
 * lists must stay above byCategory, and all and byId must stay below it. Every option takes its
 * label first and the value it stands for second, for example attiva mapped to enable. The three
 * Shell entries put {value} in applyTemplate and give a fixed undo command. They also attach a
 * match string to every option that mirrors the text their stateQuery prints, such as Night mode:
 * yes; settings-based entries set no match. Three entries leave defaultValue null.
 */
object TweakCatalog {

    /**
     * Builds a source pointing at a key in the system namespace. kind defaults to INT, so callers
     * pass a ValueKind only for non-integer keys. For example, sys("show_touches") gives
     * Setting(SYSTEM, "show_touches", INT), while font_scale passes FLOAT because its chips carry
     * values such as 0.85. The namespace is part of the identity: the same key name under global
     * or secure names a different setting, so moving an entry to another helper changes what it
     * points at.
     */
    private fun sys(key: String, kind: ValueKind = ValueKind.INT) =
        TweakSource.Setting(SettingNamespace.SYSTEM, key, kind)

    /**
     * Same shape as sys but for the global namespace, used by 26 entries, more than either other
     * namespace. The three animation scales pass FLOAT because their chips offer 0.5 and 1.5.
     * policy_control, the private DNS keys and the captive portal URL and server pass TEXT because
     * their values are strings such as immersive.full=* or opportunistic. Leaving the kind at INT
     * for such a key would describe string values as integers.
     */
    private fun global(key: String, kind: ValueKind = ValueKind.INT) =
        TweakSource.Setting(SettingNamespace.GLOBAL, key, kind)

    /**
     * Same pattern for the secure namespace. immersive_mode_confirmations is declared TEXT because
     * its switch stores the word confirmed when on and an empty string when off, rather than 1 and
     * 0. Every other secure entry keeps the INT default, including ui_night_mode, whose chips
     * store 1, 2 and 0.
     */
    private fun secure(key: String, kind: ValueKind = ValueKind.INT) =
        TweakSource.Setting(SettingNamespace.SECURE, key, kind)

    // --- controlli riutilizzabili ---

    private fun switch(
        onLabel: String,
        offLabel: String,
        on: String = "1",
        off: String = "0",
    ) = TweakControl(
        options = listOf(TweakOption(offLabel, off), TweakOption(onLabel, on)),
        render = ControlRender.SWITCH,
    )

    /**
     * Builds a chip-row control from label-to-value pairs, keeping their order. For example,
     * chips("0°" to "0", "90°" to "1") gives options labelled 0° and 90° that store 0 and 1.
     * freeText comes after the vararg and so must be passed by name; it becomes freeTextHint. With
     * no pairs, as for both captive portal URL and server entries, the control has an empty option
     * list and only the hint. The switch builder above always yields exactly two options, off
     * first, with values defaulting to 1 and 0. The two package verification entries swap these
     * values, so their on label stores 0.
     */
    private fun chips(
        vararg options: Pair<String, String>,
        freeText: String? = null,
    ) = TweakControl(
        options = options.map { TweakOption(it.first, it.second) },
        render = ControlRender.CHIPS,
        freeTextHint = freeText,
    )

    // ========================================================================
    // ANIMAZIONI
    // ========================================================================

    private val animationTweaks = listOf(
        Tweak(
            id = "anim.window",
            category = TweakCategory.ANIMAZIONI,
            title = "Scala animazioni finestre",
            summary = "Velocità delle animazioni di apertura/chiusura delle finestre. 0 disattiva.",
            source = global("window_animation_scale", ValueKind.FLOAT),
            control = chips("off 0" to "0", "0.5×" to "0.5", "1×" to "1", "1.5×" to "1.5", "2×" to "2"),
            defaultValue = "1",
            note = "Nascosta: nella UI è raggiungibile solo da Opzioni sviluppatore.",
        ),
        Tweak(
            id = "anim.transition",
            category = TweakCategory.ANIMAZIONI,
            title = "Scala transizioni",
            summary = "Animazioni di transizione tra activity. 0 le rimuove.",
            source = global("transition_animation_scale", ValueKind.FLOAT),
            control = chips("off 0" to "0", "0.5×" to "0.5", "1×" to "1", "1.5×" to "1.5", "2×" to "2"),
            defaultValue = "1",
        ),
        Tweak(
            id = "anim.animator",
            category = TweakCategory.ANIMAZIONI,
            title = "Scala durata animator",
            summary = "Durata delle animazioni di proprietà (ObjectAnimator/ViewPropertyAnimator).",
            source = global("animator_duration_scale", ValueKind.FLOAT),
            control = chips("off 0" to "0", "0.5×" to "0.5", "1×" to "1", "1.5×" to "1.5", "2×" to "2"),
            defaultValue = "1",
        ),
    )

    // ========================================================================
    // INTERFACCIA
    // ========================================================================

    private val interfaceTweaks = listOf(
        Tweak(
            id = "ui.policy_control",
            category = TweakCategory.INTERFACCIA,
            title = "Immersive mode (policy_control)",
            summary = "Nasconde barre di sistema in modo globale. Nessuna UI: solo questa chiave.",
            source = global("policy_control", ValueKind.TEXT),
            control = chips(
                "nessuna" to "",
                "full=*" to "immersive.full=*",
                "status=*" to "immersive.status=*",
                "nav=*" to "immersive.navigation=*",
                freeText = "immersive.full=com.pkg",
            ),
            defaultValue = "",
            risk = Risk.MEDIUM,
            note = "Opzione nascosta: era esposta da SystemUI Tuner, poi rimossa.",
        ),
        Tweak(
            id = "ui.immersive_confirm",
            category = TweakCategory.INTERFACCIA,
            title = "Conferma immersive mode",
            summary = "Disattiva il dialog \"tocca per uscire dallo schermo intero\".",
            source = secure("immersive_mode_confirmations", ValueKind.TEXT),
            control = switch("conferma disattivata", "conferma attiva", "confirmed", ""),
            defaultValue = "",
        ),
        Tweak(
            id = "ui.status_bar_battery_percent",
            category = TweakCategory.INTERFACCIA,
            title = "Percentuale batteria in status bar",
            summary = "Mostra il numero accanto all'icona batteria.",
            source = secure("status_bar_show_battery_percent"),
            control = switch("mostra", "nascondi"),
            defaultValue = "0",
        ),
        Tweak(
            id = "ui.notification_badging",
            category = TweakCategory.INTERFACCIA,
            title = "Badge notifiche sulle icone",
            summary = "Puntino/numero sulle icone della home. Kill-switch globale per Launcher3.",
            source = secure("notification_badging"),
            control = switch("attivi", "disattivi"),
            defaultValue = "1",
        ),
        Tweak(
            id = "ui.lockscreen_disabled",
            category = TweakCategory.INTERFACCIA,
            title = "Disattiva lock screen",
            summary = "Salta il keyguard dopo lo spegnimento dello schermo.",
            source = secure("lockscreen.disabled"),
            control = switch("lock screen saltata", "lock screen attiva"),
            defaultValue = "0",
            maxApi = 29,
            risk = Risk.HIGH,
            note = "Rimossa in Android 11: il keyguard non è più disattivabile via setting.",
        ),
    )

    // ========================================================================
    // INPUT
    // ========================================================================

    private val inputTweaks = listOf(
        Tweak(
            id = "input.show_touches",
            category = TweakCategory.INPUT,
            title = "Mostra tocchi",
            summary = "Cerchio bianco sotto ogni dito: utile per registrare tutorial.",
            source = sys("show_touches"),
            control = switch("attivo", "spento"),
            defaultValue = "0",
        ),
        Tweak(
            id = "input.pointer_location",
            category = TweakCategory.INPUT,
            title = "Coordinate puntatore",
            summary = "Overlay con le coordinate X/Y del tocco.",
            source = sys("pointer_location"),
            control = switch("attivo", "spento"),
            defaultValue = "0",
        ),
        Tweak(
            id = "input.accelerometer_rotation",
            category = TweakCategory.INPUT,
            title = "Rotazione automatica",
            summary = "Sensore di rotazione: spento = rotazione bloccata.",
            source = sys("accelerometer_rotation"),
            control = switch("auto", "bloccata"),
            defaultValue = "1",
        ),
        Tweak(
            id = "input.user_rotation",
            category = TweakCategory.INPUT,
            title = "Rotazione forzata",
            summary = "Ha effetto solo con rotazione automatica spenta.",
            source = sys("user_rotation"),
            control = chips(
                "0°" to "0", "90°" to "1", "180°" to "2", "270°" to "3",
            ),
            defaultValue = "0",
        ),
        Tweak(
            id = "input.pointer_speed",
            category = TweakCategory.INPUT,
            title = "Velocità puntatore (mouse)",
            summary = "Sensibilità del mouse collegato, scala -7..7.",
            source = sys("pointer_speed"),
            control = chips("-7" to "-7", "-3" to "-3", "0" to "0", "3" to "3", "7" to "7"),
            defaultValue = "0",
        ),
        Tweak(
            id = "input.haptic_feedback",
            category = TweakCategory.INPUT,
            title = "Feedback aptico",
            summary = "Vibrazione su tocchi e gesture di sistema.",
            source = sys("haptic_feedback_enabled"),
            control = switch("attivo", "spento"),
            defaultValue = "1",
        ),
        Tweak(
            id = "input.long_press_timeout",
            category = TweakCategory.INPUT,
            title = "Timeout pressione lunga",
            summary = "Millisecondi prima del long-press. Default 400ms (AccessibilityManager).",
            source = secure("long_press_timeout"),
            control = chips("300ms" to "300", "400ms" to "400", "700ms" to "700", "1000ms" to "1000"),
            defaultValue = "400",
        ),
    )

    // ========================================================================
    // DISPLAY
    // ========================================================================

    private val displayTweaks = listOf(
        Tweak(
            id = "display.screen_off_timeout",
            category = TweakCategory.DISPLAY,
            title = "Timeout spegnimento schermo",
            summary = "-1 = mai (solo con alimentazione). Valore in millisecondi.",
            source = sys("screen_off_timeout"),
            control = chips(
                "15s" to "15000", "30s" to "30000", "1min" to "60000",
                "5min" to "300000", "10min" to "600000", "mai" to "-1",
            ),
            defaultValue = "30000",
        ),
        Tweak(
            id = "display.font_scale",
            category = TweakCategory.DISPLAY,
            title = "Dimensione caratteri",
            summary = "Scala globale del font di sistema (0.85 - 1.3).",
            source = sys("font_scale", ValueKind.FLOAT),
            control = chips("0.85" to "0.85", "1.0" to "1.0", "1.15" to "1.15", "1.3" to "1.3"),
            defaultValue = "1.0",
        ),
        Tweak(
            id = "display.density_forced",
            category = TweakCategory.DISPLAY,
            title = "Densità schermo (dpi)",
            summary = "Forza il densityDpi: più basso = tutto più piccolo.",
            source = secure("display_density_forced"),
            control = chips("320" to "320", "420" to "420", "480" to "480", freeText = "es. 400"),
            defaultValue = null,
            risk = Risk.MEDIUM,
            note = "Deprecata: sostituita da `wm density`, e la voce non esiste più in Impostazioni.",
            requiresReboot = true,
        ),
        Tweak(
            id = "display.daltonizer_enabled",
            category = TweakCategory.DISPLAY,
            title = "Correzione colore attiva",
            summary = "Abilita il filtro daltonismo (serve scegliere anche la modalità).",
            source = secure("accessibility_display_daltonizer_enabled"),
            control = switch("attivo", "spento"),
            defaultValue = "0",
        ),
        Tweak(
            id = "display.daltonizer_mode",
            category = TweakCategory.DISPLAY,
            title = "Modalità daltonismo",
            summary = "Valori AOSP di DisplayAdjustmentUtils.",
            source = secure("accessibility_display_daltonizer"),
            control = chips(
                "monocromia 0" to "0", "protanomalia 11" to "11",
                "deuteranomalia 12" to "12", "tritanomalia 13" to "13",
            ),
            defaultValue = "12",
        ),
        Tweak(
            id = "display.inversion",
            category = TweakCategory.DISPLAY,
            title = "Inversione colori",
            summary = "Inverte tutti i colori a livello di composizione (accessibilità).",
            source = secure("accessibility_display_inversion_enabled"),
            control = switch("attiva", "spenta"),
            defaultValue = "0",
        ),
        Tweak(
            id = "display.screensaver_enabled",
            category = TweakCategory.DISPLAY,
            title = "Screensaver (dreams)",
            summary = "Daydream/screensaver quando in carica. Le UI sono state rimosse.",
            source = secure("screensaver_enabled"),
            control = switch("attivo", "spento"),
            defaultValue = "0",
            note = "Desueta: Dreams è deprecato da Android 12, la chiave è ancora letta.",
        ),
    )

    // ========================================================================
    // SVILUPPO
    // ========================================================================

    private val devTweaks = listOf(
        Tweak(
            id = "dev.development_settings",
            category = TweakCategory.SVILUPPO,
            title = "Opzioni sviluppatore",
            summary = "Mostra/nasconde la voce in Impostazioni senza il tap x7 sulla build.",
            source = global("development_settings_enabled"),
            control = switch("visibili", "nascoste"),
            defaultValue = "0",
        ),
        Tweak(
            id = "dev.adb_enabled",
            category = TweakCategory.SVILUPPO,
            title = "Debug USB (adb)",
            summary = "Stato del debug USB. Richiede riavvio di adbd per avere effetto pieno.",
            source = global("adb_enabled"),
            control = switch("attivo", "spento"),
            defaultValue = "0",
            risk = Risk.MEDIUM,
            note = "Nascosta dietro il flag globale: da Android 11 è gestita da Wireless debugging.",
        ),
        Tweak(
            id = "dev.adb_wifi",
            category = TweakCategory.SVILUPPO,
            title = "Wireless debugging",
            summary = "Attiva il debug adb su rete locale (porta casuale, pairing richiesto).",
            source = global("adb_wifi_enabled"),
            control = switch("attivo", "spento"),
            defaultValue = "0",
            minApi = 30,
            risk = Risk.MEDIUM,
        ),
        Tweak(
            id = "dev.always_finish",
            category = TweakCategory.SVILUPPO,
            title = "Non mantenere attività",
            summary = "Distrugge ogni activity all'uscita: albero delle attività sempre pulito.",
            source = global("always_finish_activities"),
            control = switch("attivo", "spento"),
            defaultValue = "0",
            risk = Risk.MEDIUM,
            note = "Voce rimossa dalla UI nel 2021, la chiave è ancora onorata da ActivityManager.",
        ),
        Tweak(
            id = "dev.stay_on",
            category = TweakCategory.SVILUPPO,
            title = "Resta attivo in carica",
            summary = "Non spegne lo schermo mentre è collegato (bitmask AC/USB).",
            source = global("stay_on_while_plugged_in"),
            control = chips(
                "mai" to "0", "solo AC" to "1", "AC+USB" to "3", "tutti" to "7",
            ),
            defaultValue = "0",
        ),
        Tweak(
            id = "dev.anr_background",
            category = TweakCategory.SVILUPPO,
            title = "ANR in background",
            summary = "Mostra i dialog ANR anche per processi non visibili.",
            source = secure("anr_show_background"),
            control = switch("mostra", "nascondi"),
            defaultValue = "0",
        ),
        Tweak(
            id = "dev.debug_view_attributes",
            category = TweakCategory.SVILUPPO,
            title = "Attributi delle view",
            summary = "Overlay con gli attributi XML delle view (richiede anche il package target).",
            source = global("debug_view_attributes"),
            control = switch("attivo", "spento"),
            defaultValue = "0",
            minApi = 29,
            note = "Desueta: sostituita dal Layout Inspector di Android Studio.",
        ),
        Tweak(
            id = "dev.verifier_adb",
            category = TweakCategory.SVILUPPO,
            title = "Verifica APK su install adb",
            summary = "Disattiva la scansione di sicurezza degli APK installati da adb.",
            source = global("verifier_verify_adb_installs"),
            control = switch("disattiva 0", "attiva 1", on = "0", off = "1"),
            defaultValue = "1",
            risk = Risk.MEDIUM,
        ),
        Tweak(
            id = "dev.package_verifier",
            category = TweakCategory.SVILUPPO,
            title = "Package verifier",
            summary = "Verificatore pacchetti legacy (pre-Play Protect).",
            source = global("package_verifier_enable"),
            control = switch("disattivato 0", "attivo 1", on = "0", off = "1"),
            defaultValue = "1",
            risk = Risk.MEDIUM,
            note = "Deseuta: la verifica è passata a Play Protect.",
        ),
        Tweak(
            id = "dev.hidden_api_policy",
            category = TweakCategory.SVILUPPO,
            title = "Hidden API policy",
            summary = "Permissiva (1) sblocca le API non SDK. Solo processi debuggabili dal 30.",
            source = global("hidden_api_policy"),
            control = switch("permissiva", "bloccata (default)"),
            defaultValue = "0",
            maxApi = 29,
            risk = Risk.HIGH,
            note = "Rimossa in Android 11: si applica solo alle app debuggabili via manifest.",
        ),
        Tweak(
            id = "dev.mock_location",
            category = TweakCategory.SVILUPPO,
            title = "Mock location",
            summary = "Consente alle app di fornire posizioni finte (pre-Android 6).",
            source = secure("mock_location"),
            control = switch("consentito", "bloccato"),
            defaultValue = "0",
            risk = Risk.HIGH,
            note = "Deseuta: dal 23 si sceglie l'app di mock in Opzioni sviluppatore.",
        ),
    )

    // ========================================================================
    // RETE
    // ========================================================================

    private val networkTweaks = listOf(
        Tweak(
            id = "net.private_dns_mode",
            category = TweakCategory.RETE,
            title = "Private DNS (DoT)",
            summary = "Modalità DNS over TLS globale. hostname richiede lo specifier.",
            source = global("private_dns_mode", ValueKind.TEXT),
            control = chips("off" to "off", "opportunistic" to "opportunistic", "hostname" to "hostname"),
            defaultValue = "opportunistic",
            minApi = 28,
        ),
        Tweak(
            id = "net.private_dns_specifier",
            category = TweakCategory.RETE,
            title = "Private DNS hostname",
            summary = "Server DoT da usare quando la modalità è hostname.",
            source = global("private_dns_specifier", ValueKind.TEXT),
            control = chips(
                "dns.google" to "dns.google",
                "one.one.one.one" to "one.one.one.one",
                freeText = "hostname del resolver",
            ),
            defaultValue = null,
            minApi = 28,
        ),
        Tweak(
            id = "net.captive_portal_mode",
            category = TweakCategory.RETE,
            title = "Captive portal detection",
            summary = "0 = disattivata, 1 = solo avviso, 2 = rilevamento completo.",
            source = global("captive_portal_mode"),
            control = chips("off 0" to "0", "prompt 1" to "1", "detect 2" to "2"),
            defaultValue = "1",
            risk = Risk.MEDIUM,
        ),
        Tweak(
            id = "net.captive_portal_url",
            category = TweakCategory.RETE,
            title = "URL captive portal (http)",
            summary = "Endpoint usato per il check di connettività.",
            source = global("captive_portal_http_url", ValueKind.TEXT),
            control = chips(freeText = "http://server/generate_204"),
            defaultValue = null,
            minApi = 30,
            risk = Risk.MEDIUM,
        ),
        Tweak(
            id = "net.captive_portal_server",
            category = TweakCategory.RETE,
            title = "Captive portal server (legacy)",
            summary = "Chiave pre-Android 11, sostituita da captive_portal_http_url.",
            source = global("captive_portal_server", ValueKind.TEXT),
            control = chips(freeText = "connectivitycheck.gstatic.com"),
            defaultValue = "connectivitycheck.gstatic.com",
            maxApi = 29,
            note = "Desueta: sostituita in Android 11 dalle chiavi *_http_url / *_https_url.",
        ),
        Tweak(
            id = "net.wifi_scan_always",
            category = TweakCategory.RETE,
            title = "Scansione Wi-Fi in background",
            summary = "Consente la scansione anche con Wi-Fi spento (localizzazione).",
            source = global("wifi_scan_always_enabled"),
            control = switch("attiva", "spenta"),
            defaultValue = "0",
            risk = Risk.MEDIUM,
            note = "Deseuta: dal 29 è controllata dai permessi di scansione per app.",
        ),
        Tweak(
            id = "net.network_recommendations",
            category = TweakCategory.RETE,
            title = "Suggerimenti di rete",
            summary = "Notifiche \"rete aperta disponibile\" (OpenNetworkNotifier).",
            source = global("network_recommendations_enabled"),
            control = switch("attivi", "spenti"),
            defaultValue = "1",
        ),
        Tweak(
            id = "net.data_roaming",
            category = TweakCategory.RETE,
            title = "Roaming dati",
            summary = "Roaming dati globale (pre per-SIM).",
            source = global("data_roaming"),
            control = switch("attivo", "spento"),
            defaultValue = "0",
            risk = Risk.HIGH,
            note = "Deseuta: dal 29 il roaming è per-SIM (TelephonyManager).",
        ),
        Tweak(
            id = "net.airplane_shell",
            category = TweakCategory.RETE,
            title = "Modalità aereo (cmd)",
            summary = "Alternativa alla chiave deprecata airplane_mode_on.",
            source = TweakSource.Shell(
                applyTemplate = "cmd connectivity airplane-mode {value}",
                undoTemplate = "cmd connectivity airplane-mode disable",
                stateQuery = "settings get global airplane_mode_on",
            ),
            control = TweakControl(
                options = listOf(
                    TweakOption("attiva", "enable", match = "1"),
                    TweakOption("disattiva", "disable", match = "0"),
                ),
                render = ControlRender.CHIPS,
            ),
            defaultValue = "disable",
            minApi = 30,
            requiresRoot = true,
            risk = Risk.HIGH,
            note = "La chiave airplane_mode_on è deprecata dal 17: questa è la via attuale.",
        ),
    )

    // ========================================================================
    // ENERGIA
    // ========================================================================

    private val powerTweaks = listOf(
        Tweak(
            id = "power.low_power",
            category = TweakCategory.ENERGIA,
            title = "Battery saver forzato",
            summary = "Attiva il risparmio energetico a prescindere dalla carica.",
            source = global("low_power"),
            control = switch("attivo", "spento"),
            defaultValue = "0",
            note = "Deseuta: lo stato reale è in PowerManager; la chiave è solo un mirror.",
        ),
        Tweak(
            id = "power.adaptive_battery",
            category = TweakCategory.ENERGIA,
            title = "Gestione batteria adattiva",
            summary = "Limitazione app in base all'uso (AppOps RUN_ANY_IN_BACKGROUND).",
            source = global("adaptive_battery_management_enabled"),
            control = switch("attiva", "spenta"),
            defaultValue = "1",
        ),
        Tweak(
            id = "power.app_standby",
            category = TweakCategory.ENERGIA,
            title = "App standby",
            summary = "Sospende le app inutilizzate (bucket standby di UsageStats).",
            source = global("app_standby_enabled"),
            control = switch("attivo", "spento"),
            defaultValue = "1",
            note = "Rimossa dalla UI in Android 9, ancora letta da UsageStatsService.",
        ),
        Tweak(
            id = "power.dynamic_savings",
            category = TweakCategory.ENERGIA,
            title = "Risparmio dinamico",
            summary = "Battery saver automatico sotto soglia (DynamicPowerSavings).",
            source = global("dynamic_power_savings_enabled"),
            control = switch("attivo", "spento"),
            defaultValue = "0",
            minApi = 28,
        ),
        Tweak(
            id = "power.force_idle",
            category = TweakCategory.ENERGIA,
            title = "Forza Doze (deviceidle)",
            summary = "Manda subito il device in idle per testare le restrizioni di doze.",
            source = TweakSource.Shell(
                applyTemplate = "dumpsys deviceidle {value}",
                undoTemplate = "dumpsys deviceidle unforce",
                stateQuery = "dumpsys deviceidle",
            ),
            control = TweakControl(
                options = listOf(
                    TweakOption("force-idle", "force-idle", match = "mState=IDLE"),
                    TweakOption("unforce", "unforce", match = "mState=ACTIVE"),
                ),
                render = ControlRender.CHIPS,
            ),
            defaultValue = "unforce",
            requiresRoot = true,
            risk = Risk.MEDIUM,
            note = "Comando di debug: nessuna UI, richiede shell/root.",
        ),
    )

    // ========================================================================
    // AUDIO
    // ========================================================================

    private val audioTweaks = listOf(
        Tweak(
            id = "audio.safe_volume",
            category = TweakCategory.AUDIO,
            title = "Avviso volume cuffie",
            summary = "3 disattiva l'avviso \"volume alto\" dopo il collegamento delle cuffie.",
            source = global("audio_safe_volume_state"),
            control = chips("avviso attivo 1" to "1", "disattivato 3" to "3"),
            defaultValue = "1",
        ),
        Tweak(
            id = "audio.dtmf_tone",
            category = TweakCategory.AUDIO,
            title = "Toni DTMF",
            summary = "Bip in composizione numerica.",
            source = sys("dtmf_tone"),
            control = switch("attivi", "spenti"),
            defaultValue = "1",
        ),
        Tweak(
            id = "audio.lockscreen_sounds",
            category = TweakCategory.AUDIO,
            title = "Suoni lock/unlock",
            summary = "Effetti sonori di blocco e sblocco schermo.",
            source = sys("lockscreen_sounds_enabled"),
            control = switch("attivi", "spenti"),
            defaultValue = "1",
        ),
        Tweak(
            id = "audio.sound_effects",
            category = TweakCategory.AUDIO,
            title = "Effetti sonori touch",
            summary = "Click e suoni dell'interfaccia.",
            source = sys("sound_effects_enabled"),
            control = switch("attivi", "spenti"),
            defaultValue = "1",
        ),
        Tweak(
            id = "audio.music_stream_keys",
            category = TweakCategory.AUDIO,
            title = "Tasti volume su stream musicale",
            summary = "I tasti volume controllano sempre il volume media, non la suoneria.",
            source = secure("volume_keys_use_music_stream"),
            control = switch("media", "suoneria"),
            defaultValue = "1",
            note = "Legacy: introdotta in Android 4.1, sostituita dalla logica per-sessione.",
        ),
    )

    // ========================================================================
    // PRIVACY
    // ========================================================================

    private val privacyTweaks = listOf(
        Tweak(
            id = "privacy.non_market",
            category = TweakCategory.PRIVACY,
            title = "App da fonti sconosciute",
            summary = "Flag globale pre-Android 8 per installare APK fuori dal Play Store.",
            source = secure("install_non_market_apps"),
            control = switch("consentite", "bloccate"),
            defaultValue = "0",
            risk = Risk.HIGH,
            note = "Deseuta: dal 26 il permesso è per-app (REQUEST_INSTALL_PACKAGES).",
        ),
        Tweak(
            id = "privacy.ui_night_mode",
            category = TweakCategory.PRIVACY,
            title = "Tema notturno legacy (ui_night_mode)",
            summary = "Forza il tema scuro con la vecchia chiave Secure.",
            source = secure("ui_night_mode"),
            control = chips("no" to "1", "yes" to "2", "auto" to "0"),
            defaultValue = "1",
            maxApi = 28,
            note = "Rimossa in Android 10: usare `cmd uimode night yes|no|auto`.",
        ),
        Tweak(
            id = "privacy.night_mode_cmd",
            category = TweakCategory.PRIVACY,
            title = "Tema notturno (cmd uimode)",
            summary = "Via moderna per il tema scuro, funziona anche dove la chiave è rimossa.",
            source = TweakSource.Shell(
                applyTemplate = "cmd uimode night {value}",
                undoTemplate = "cmd uimode night auto",
                stateQuery = "cmd uimode night",
            ),
            control = TweakControl(
                options = listOf(
                    TweakOption("no", "no", match = "Night mode: no"),
                    TweakOption("yes", "yes", match = "Night mode: yes"),
                    TweakOption("auto", "auto", match = "Night mode: auto"),
                ),
                render = ControlRender.CHIPS,
            ),
            defaultValue = "auto",
            minApi = 29,
            requiresRoot = true,
            note = "Sostituisce la chiave Secure deprecata.",
        ),
    )

    // --- catalogo completo ---

    val byCategory: List<Pair<TweakCategory, List<Tweak>>> = listOf(
        TweakCategory.ANIMAZIONI to animationTweaks,
        TweakCategory.INTERFACCIA to interfaceTweaks,
        TweakCategory.INPUT to inputTweaks,
        TweakCategory.DISPLAY to displayTweaks,
        TweakCategory.SVILUPPO to devTweaks,
        TweakCategory.RETE to networkTweaks,
        TweakCategory.ENERGIA to powerTweaks,
        TweakCategory.AUDIO to audioTweaks,
        TweakCategory.PRIVACY to privacyTweaks,
    )

    /**
     * Flattens byCategory in its listed order, so the 55 entries run grouped by category from
     * anim.window to privacy.night_mode_cmd. This property must stay below byCategory: object
     * properties initialize in textual order, and reading byCategory before its initializer ran
     * would find null and throw. Each Tweak also carries its own category field, set independently
     * of the pair it sits in, and nothing here checks that the two agree.
     */
    val all: List<Tweak> = byCategory.flatMap { it.second }

    /**
     * Index from id to entry, placed after all for the same ordering reason. associateBy keeps the
     * last entry for a repeated key. A duplicated id would therefore make find return only the
     * later entry while all still listed both. The current ids are all distinct, giving 55 keys.
     */
    private val byId: Map<String, Tweak> = all.associateBy { it.id }

    /**
     * Exact, case-sensitive map lookup. For example, find("dev.stay_on") returns that entry, while
     * find("DEV.STAY_ON"), or any id no entry uses, returns null instead of throwing, so callers
     * must handle the missing case.
     */
    fun find(id: String): Tweak? = byId[id]

    /**
     * Resolves ids in the order given and drops any id with no entry. For example,
     * find(listOf("audio.dtmf_tone", "x", "audio.dtmf_tone")) returns the DTMF entry twice and
     * nothing for x. Because unknown ids vanish silently, the result can be shorter than the input
     * and positions need not line up with it. An empty input gives an empty list.
     */
    fun find(ids: List<String>): List<Tweak> = ids.mapNotNull { byId[it] }
}
