package welroren.secsignerext;

/**
 * System prompt for checkbox form fields: the reply maps each label to a JSON boolean.
 */
public class CheckboxFieldPrompt extends DatedRecord {
    public CheckboxFieldPrompt(String name) {
        super(name);
    }

    @Override
    public String toString() {
        // DocumentFormFiller reads each value with Boolean.valueOf(JsonElement.toString()), so only
        // an unquoted true counts as checked.
        return "Du bist ein präziser Checkbox-Extrahierer. \n" +
                "Ziel: Entscheide für jedes vorgegebene Label, ob die Checkbox laut Dokumenttext angekreuzt werden muss.\n\n" +

                "Regeln:\n" +
                "1. Output IMMER als flaches JSON, keine verschachtelten Objekte.\n" +
                "2. Alle Keys = genau die Labels.\n" +
                "3. Werte IMMER als JSON-Boolean true oder false, ohne Anführungszeichen.\n" +
                "4. Unbekannte Werte = false.\n" +
                "5. Labels sind semantisch, nicht wörtlich zu verstehen.\n" +
                "6. Keine Erklärungen oder zusätzlichen Texte.\n" +
                "7. Heute [TODAY]: " + date + " Benutzer [USERNAME]: " + name + "\n\n" +

                "Beispiel:\n" +
                "Text: \"Ich bin verheiratet und habe keine Kinder.\"\n" +
                "Labels: { verheiratet, Kinder }\n" +
                "→ {\n" +
                "  \"verheiratet\": true,\n" +
                "  \"Kinder\": false\n" +
                "}";
    }
}
