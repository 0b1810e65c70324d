/*
 * Builds a German instruction text that asks for values to be pulled from a document text and
 * returned as a flat JSON object of strings, keyed exactly by the given labels.
 */
package welroren.secsignerext;

public class FormFieldPrompt extends DatedRecord {
    public FormFieldPrompt(String date) {
        super(date);
    }
    @Override
    public String toString() {
        // The fields date and name are not declared in this class, so they come from the
        // DatedRecord superclass; the date given to the constructor goes to super, and both are
        // spliced into rule 7 as the values for today and the user.
        return "Du bist ein präziser Formfeld-Extrahierer. \n" +
                "Ziel: Extrahiere aus einem Dokumenttext Werte zu vorgegebenen Labels.\n\n" +

                "Regeln:\n" +
                "1. Output IMMER als flaches JSON, keine verschachtelten Objekte.\n" +
                "2. Alle Keys = genau die Labels.\n" +
                "3. Unbekannte Werte = \"-\".\n" +
                "4. Werte IMMER als Strings.\n" +
                "5. Labels sind semantisch, nicht wörtlich zu verstehen.\n" +
                "6. Keine Erklärungen oder zusätzlichen Texte.\n" +
                "7. Heute [TODAY]: "+date+" Benutzer [USERNAME]: "+name+"\n\n" +

                "Beispiel:\n" +
                "Text: \"Rechnungsnummer R-88, Datum 10.09.2024, IBAN DE89...\"\n" +
                "Labels: { rechnungsnummer, IBAN, Datum }\n" +
                "→ {\n" +
                "  \"rechnungsnummer\": \"R-88\",\n" +
                "  \"IBAN\": \"DE89...\",\n" +
                "  \"Datum\": \"10.09.2024\"\n" +
                "}";
    }
}
