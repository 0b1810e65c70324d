package welroren.secsignerext;

import java.util.Set;

/**
 * User prompt for the form field prompts: the document text and the labels to extract, in the
 * form of their examples.
 */
public class DocumentTextPrompt {

    private final String text;
    private final Set<String> labels;

    public DocumentTextPrompt(String text, Set<String> labels) {
        this.text = text;
        this.labels = labels;
    }

    @Override
    public String toString() {
        return "Text: \"" + text + "\"\nLabels: { " + String.join(", ", labels) + " }";
    }
}
