/*
 * Keeps a fixed two-level table of English and German texts for the file-signing workflow: the
 * outer map goes from language code to an inner map from message key to text. The table is filled
 * once, in the static initializer. Both languages carry the same 22 keys with the same %s slots in
 * the same order, so a key resolved in one language can be formatted with the same arguments in
 * the other. newEntity returns null, so the class supplies no entity of its own.
 */
package welroren.secsignerext;

import java.util.HashMap;

/**
 * Placeholder workflow extension without an entity that also holds localized messages,
 * keyed by language and message key.
 */
@WorkflowExtension
public class LocalizedMessageDao extends BaseDao {

    @Override
    protected BusinessObject newEntity() {
        return null;
    }


    /**
     * Written only in the static initializer below. Class initialization finishes before the class
     * is used from any thread, so later readers see the complete table as long as nothing writes
     * to it afterwards.
     */
    private static final HashMap<String, HashMap<String, String>> localizedMessages = new HashMap<>();

    static {
        // The inner map is put into localizedMessages before it is filled. This works because the
        // outer map holds the same reference, so each later put is visible through
        // localizedMessages.
        HashMap<String, String> en = new HashMap<>();
        localizedMessages.put("en", en);
        // The two email_error texts contain no %s slots.
        en.put("email_error_cancel", "Error: Electronic archiving, document signature cancel");
        en.put("email_error_report", "Error: Electronic archiving, document signature report");
        // database_error ends with a colon and a space and has no slot, so any detail has to be
        // joined to its end rather than formatted in.
        en.put("database_error", "SecPKI Server, Database error. Cannot start file signing: ");
        // Two slots, both property names. For example, 'a' and 'b' give: Either property 'a' or
        // 'b' may be set. Both are set.
        en.put("config_error_duplicate", "SecPKI Server, configuration error. Either property '%s' or '%s' may be set. Both are set.");
        // One slot, the name of the missing property.
        en.put("config_error_missing", "SecPKI Server, configuration error. Property '%s' is missing and not set.");
        // Three slots in order: the property name, then the two allowed values. For example,
        // 'mode', 'x' and 'y' give: Property 'mode' must have either the value 'x' or 'y'.
        en.put("config_error_wrongvalue", "SecPKI Server, configuration error. Property '%s' must have either the value '%s' or '%s'.");
        // Same three slots as config_error_wrongvalue, with an added note on the directory mode.
        en.put("config_error_wrongvalue_mode", "SecPKI Server, configuration error: Invalid directory mode. Property '%s' must have either the value '%s' or '%s'.");
        // No slot: the allowed values 0, 1 and 2 are written into the text itself.
        en.put("config_error_wrongvalue_sigfilemode", "SecPKI Server, configuration error: Invalid signature file name mode. The signature file name mode must be 0, 1 or 2.");
        // user_notfound and group_notfound each take one slot, the ID that was not found.
        en.put("user_notfound", "SecPKI Server, configuration error. User with ID '%s' was not found in the database.");
        en.put("group_notfound", "SecPKI Server, configuration error. User group with ID '%s' was not found in the database.");
        // The seal and sign config messages come in pairs: the _name key takes the config name and
        // the _id key takes its ID, one slot each.
        en.put("config_error_sealconfig_name", "SecPKI Server, configuration error. Could not find seal config '%s'.");
        en.put("config_error_sealconfig_id", "SecPKI Server, configuration error. Could not find seal config with ID '%s'.");
        en.put("config_error_signconfig_name", "SecPKI Server, configuration error. Could not find sign config '%s'.");
        en.put("config_error_signconfig_id", "SecPKI Server, configuration error. Could not find sign config with ID '%s'.");

        // The file_error keys cover four directories (source, target, Defect and tmp), each with a
        // noaccess and a notadir text, and each text takes the directory path as its one slot.
        en.put("file_error_source_dir_noaccess", "SecPKI Server, system environment error. Signature source directory '%s' does not exist or is not accessible (permissions). Please contact Server Admin.");
        en.put("file_error_source_dir_notadir", "SecPKI Server, system environment error. Signature  source directory '%s' is not a directory. Please contact Server Admin.");

        en.put("file_error_target_dir_noaccess", "SecPKI Server, system environment error. Signature target directory '%s' does not exist or is not accessible (permissions). Please contact Server Admin.");
        en.put("file_error_target_dir_notadir", "SecPKI Server, system environment error. Signature target directory '%s' is not a directory. Please contact Server Admin.");

        en.put("file_error_defect_dir_noaccess", "SecPKI Server, system environment error. Signature 'Defect' directory '%s' does not exist or is not accessible (permissions). Please contact Server Admin.");
        en.put("file_error_defect_dir_notadir", "SecPKI Server, system environment error. Signature 'Defect' directory '%s' is not a directory. Please contact Server Admin.");

        en.put("file_error_temp_dir_noaccess", "SecPKI Server, system environment error. Signature 'tmp' directory '%s' does not exist or is not accessible (permissions). Please contact Server Admin.");
        en.put("file_error_temp_dir_notadir", "SecPKI Server, system environment error. Signature 'tmp' directory '%s' is not a directory. Please contact Server Admin.");

        // The German table has exactly the English key set, filled the same way with the same slot
        // layout; no other language code is ever added.
        HashMap<String, String> de = new HashMap<>();
        localizedMessages.put("de", de);
        de.put("email_error_cancel", "Fehler: Elektronische Archivierung, Dokument-Signatur Abbruch");
        de.put("email_error_report", "Fehler: Elektronische Archivierung, Dokument-Signatur Report");
        de.put("database_error", "SecPKI Server, Datenbankfehler. Dateisignatur kann nicht gestartet werden: ");
        de.put("config_error_duplicate", "SecPKI Server, Konfigurationsfehler. Entweder Property '%s' oder '%s' darf gesetzt werden. Es sind beide gesetzt.");
        de.put("config_error_missing", "SecPKI Server, Konfigurationsfehler. Property '%s' fehlt und ist nicht gesetzt.");
        de.put("config_error_wrongvalue", "SecPKI Server, Konfigurationsfehler. Property '%s' muss entweder den Wert '%s' oder '%s' haben.");
        de.put("config_error_wrongvalue_mode", "SecPKI Server, Konfigurationsfehler: Ungueltiger Verzeichnismodus. Property '%s' muss entweder den Wert '%s' oder '%s' haben.");
        // As in the English text, the allowed values 0, 1 and 2 are fixed in the German text, with
        // no slot.
        de.put("config_error_wrongvalue_sigfilemode", "SecPKI Server, Konfigurationsfehler: Ungueltiger Dateinamensmodus. Der Dateimodus muss entweder den Werte 0, 1 oder 2 haben.");
        de.put("user_notfound", "SecPKI Server, Konfigurationsfehler. Nutzer mit ID '%s' wurde nicht in der Datenbank gefunden.");
        de.put("group_notfound", "SecPKI Server, Konfigurationsfehler. Nutzergruppe mit ID '%s' wurde nicht in der Datenbank gefunden.");
        de.put("config_error_sealconfig_name", "SecPKI Server, Konfigurationsfehler. Siegel-Konfiguration '%s' konnte nicht gefunden werden.");
        de.put("config_error_sealconfig_id", "SecPKI Server, Konfigurationsfehler. Siegel-Konfiguration mit ID '%s' konnte nicht gefunden werden.");
        de.put("config_error_signconfig_name", "SecPKI Server, Konfigurationsfehler. Signatur-Konfiguration '%s' konnte nicht gefunden werden.");
        de.put("config_error_signconfig_id", "SecPKI Server, Konfigurationsfehler. Signatur-Konfiguration mit ID '%s' konnte nicht gefunden werden.");

        // The German file_error texts keep one slot each, the directory path, like their English
        // counterparts.
        de.put("file_error_source_dir_noaccess", "SecPKI Server, Systemumgebungsfehler. Signatur-Basis-Quellverzeichnis '%s' ist nicht vorhanden oder nicht zugreifbar (Rechte). Bitte Server-Admin verständigen.");
        de.put("file_error_source_dir_notadir", "SecPKI Server, Systemumgebungsfehler. Signatur-Basis-Quellverzeichnis '%s' ist kein Verzeichnis. Bitte Server-Admin verständigen.");

        de.put("file_error_target_dir_noaccess", "SecPKI Server, Systemumgebungsfehler. Signatur-Basis-Zielverzeichnis '%s' ist nicht vorhanden oder nicht zugreifbar (Rechte). Bitte Server-Admin verständigen.");
        de.put("file_error_target_dir_notadir", "SecPKI Server, Systemumgebungsfehler. Signatur-Basis-Zielverzeichnis '%s' ist kein Verzeichnis. Bitte Server-Admin verständigen.");

        de.put("file_error_defect_dir_noaccess", "SecPKI Server, Systemumgebungsfehler. Signatur-Basis-'Defect'-Verzeichnis '%s' ist nicht vorhanden oder nicht zugreifbar (Rechte). Bitte Server-Admin verständigen.");
        de.put("file_error_defect_dir_notadir", "SecPKI Server, Systemumgebungsfehler. Signatur-Basis-'Defect'-Verzeichnis '%s' ist kein Verzeichnis. Bitte Server-Admin verständigen.");

        de.put("file_error_temp_dir_noaccess", "SecPKI Server, Systemumgebungsfehler. Signatur-Basis-'tmp'-Verzeichnis '%s' ist nicht vorhanden oder nicht zugreifbar (Rechte). Bitte Server-Admin verständigen.");
        de.put("file_error_temp_dir_notadir", "SecPKI Server, Systemumgebungsfehler. Signatur-Basis-'tmp'-Verzeichnis '%s' ist kein Verzeichnis. Bitte Server-Admin verständigen.");

    }

    /**
     * A member-less inner, non-static class, so any instance of it needs an enclosing
     * LocalizedMessageDao instance.
     */
    class Placeholder {}
}
