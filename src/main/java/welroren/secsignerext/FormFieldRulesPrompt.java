/*
 * Builds the prompt text that lists extraction rules for the form fields of a named application.
 * The constructor groups the rules of the given prompts by category, and toString renders one
 * fixed German instruction sentence followed by numbered categories, each with its rules as dash
 * items.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import welroren.workflow.bo.DocTypePrompt;

public class FormFieldRulesPrompt {

    private String applicationName;
    private List<DocTypePrompt> prompts;
    private Map<String, List<String>> rulesByKey;

    public FormFieldRulesPrompt(String applicationName, List<DocTypePrompt> prompts) {
        this.applicationName = applicationName;
        this.prompts = prompts;

        // Prompts with the same category are merged into one list, and their rules keep the order
        // of the input. A null input list makes the loop throw a NullPointerException.
        rulesByKey = new HashMap<>();
        for (DocTypePrompt prompt : prompts) {
            rulesByKey.putIfAbsent(prompt.getCategory(), new ArrayList<>());
            rulesByKey.get(prompt.getCategory()).add(prompt.getRule());
        }
    }

    @Override
    public String toString() {
        String formFieldRulesPrompt = "!WICHTIG! Es handelt sich bei den zu extrahierenden Informationen um konkrete Werte f\u00fcr die Formfelder eines " + applicationName + ". ";

        // A HashMap has no defined order, so category numbering may differ between runs.
        List<Map.Entry<String, List<String>>> entries = new ArrayList<>(rulesByKey.entrySet());
        // With no prompts, the result is only the introductory sentence, with nothing after it.
        if (!entries.isEmpty()) {
            formFieldRulesPrompt += "Beachte dabei unbedingt die folgenden Regeln:\n\n";
        }

        String rulesTemplate = IntStream.range(0, entries.size())
                .mapToObj(
                        i -> {
                            Map.Entry<String, List<String>> entry = entries.get(i);
                            String key = entry.getKey();
                            List<String> rules = entry.getValue();
                            // For example, category "A" with rules "r1" and "r2" at index 0
                            // renders as "1. **A**" followed by the lines "- r1" and "- r2".
                            return (i + 1) + ". **" + key + "**\n" +
                                    rules.stream()
                                            .map(rule -> "- " + rule)
                                            .collect(Collectors.joining("\n"));
                        }
                )
                .collect(Collectors.joining("\n"));
        formFieldRulesPrompt += rulesTemplate;

        return formFieldRulesPrompt;
    }
}
