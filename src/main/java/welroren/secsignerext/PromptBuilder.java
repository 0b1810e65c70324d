package welroren.secsignerext;

/**
 * System prompt that asks the LLM to optimize the rule of a custom document type prompt: the reply
 * is the rewritten rule only, which DocTypePromptService.askLlm hands back as the optimized prompt.
 */
public class PromptBuilder {

    private final String promptMessage;

    public PromptBuilder(String promptMessage) {
        this.promptMessage = promptMessage;
    }

    @Override
    public String toString() {
        // The reply is shown to the user as the new rule text, so it must hold nothing else.
        return "Du bist ein Experte für das Formulieren von Prompts. \n" +
                "Ziel: Optimiere die folgende Regel, nach der ein Sprachmodell Werte für die Formfelder eines Dokumenttyps aus einem Dokumenttext extrahiert.\n\n" +

                "Regeln:\n" +
                "1. Behalte die Bedeutung der Regel vollständig bei.\n" +
                "2. Formuliere die Regel klar, eindeutig und knapp.\n" +
                "3. Antworte in der Sprache der Regel.\n" +
                "4. Gib NUR die optimierte Regel zurück, ohne Erklärungen oder zusätzliche Texte.\n\n" +

                "Regel: \"" + promptMessage + "\"";
    }
}
