/*
 * Converts a chat prompt and its tool list into a transfer object for a chat-completion request,
 * holding the messages, the stream flag, the temperature and, only when tools are given, a tools
 * list and a tool choice. The constructor builds all of this once, and the getters only expose
 * that state. The nested types form a chain: a tool holds a function, which holds parameters,
 * which hold properties, and each level is built from the package-level tool definition passed in.
 * Each parameter's enabled flag decides whether it is listed as required or left optional.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OpenAIChatCompletionPrompt extends BaseTransferObject {

    private List<OpenAIChatCompletionMessage> messages;
    /**
     * Null rather than an empty list when no tools are passed, and toolChoice follows the same
     * rule.
     */
    @Nullable
    private List<ToolDefinition> tools;
    private boolean stream;
    private double temperature;
    @Nullable
    private String toolChoice;

    public OpenAIChatCompletionPrompt(@NotNull ChatCompletionPrompt prompt, @NotNull List<welroren.secsignerext.ToolDefinition> promptTools) {
        Objects.requireNonNull(prompt, "OpenAIChatCompletionPromptTO.OpenAIChatCompletionPromptTO: prompt must not be null");
        Objects.requireNonNull(promptTools, "OpenAIChatCompletionPromptTO.OpenAIChatCompletionPromptTO: promptTools must not be null");

        // Each message is wrapped one-to-one in an OpenAIChatCompletionMessage, and the list keeps
        // the prompt's order.
        this.messages = prompt.getMessages().stream().map(OpenAIChatCompletionMessage::new).collect(Collectors.toList());
        this.stream = prompt.isStreaming();
        this.temperature = prompt.getTemperature();
        // The unqualified ToolDefinition here is the private nested class, so each package-level
        // definition is wrapped as a "function" entry. With an empty promptTools list both tools
        // and toolChoice stay null, and prompt.getToolChoice() is not called.
        this.tools = promptTools.isEmpty() ? null : promptTools.stream().map(ToolDefinition::new).collect(Collectors.toList());
        // Uses the enum constant's name in lower case; a constant named NONE, for example, gives
        // "none".
        this.toolChoice = promptTools.isEmpty() ? null : prompt.getToolChoice().name().toLowerCase();
    }

    public List<OpenAIChatCompletionMessage> getMessages() {
        return messages;
    }

    @Nullable
    public List<ToolDefinition> getTools() {
        return tools;
    }

    public boolean isStream() {
        return stream;
    }

    public double getTemperature() {
        return temperature;
    }

    /**
     * Named as the API key "tool_choice".
     */
    @Nullable
    public String getTool_choice() {
        return toolChoice;
    }

    /**
     * This nested class has the same name as the package-level ToolDefinition, which is why the
     * package type is written fully qualified throughout this file.
     */
    private static final class ToolDefinition extends BaseTransferObject {
        private final String type = "function";
        private final FunctionDefinition function;

        ToolDefinition(welroren.secsignerext.ToolDefinition llmToolDefinition) {
            this.function = new FunctionDefinition(llmToolDefinition);
        }

        public String getType() {
            return type;
        }

        public FunctionDefinition getFunction() {
            return function;
        }
    }

    private static final class FunctionDefinition extends BaseTransferObject {
        private final String name;
        private final String description;
        private final ToolParameters parameters;

        FunctionDefinition(@NotNull welroren.secsignerext.ToolDefinition llmToolAdapter) {
            Objects.requireNonNull(llmToolAdapter, "OpenAIChatCompletionPromptTO.Function: llmToolAdapter must not be null");
            this.name = llmToolAdapter.getName();
            this.description = llmToolAdapter.getDescription();
            this.parameters = buildParameters(llmToolAdapter);
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public ToolParameters getParameters() {
            return parameters;
        }

        static ToolParameters buildParameters(@NotNull welroren.secsignerext.ToolDefinition adapter) {
            Objects.requireNonNull(adapter, "Function.buildParameters: adapter must not be null");

            ToolParameters parameters = new ToolParameters();
            // Each parameter becomes a property keyed by its name, and an enabled parameter is
            // also added to the required names. For example, parameter a (enabled) and parameter b
            // (disabled) give properties {a, b} and required [a].
            for (SessionInfo parameter : adapter.getParameters()) {
                ToolParameterProperty property = new ToolParameterProperty(parameter);
                if(parameter.isEnabled())
                    parameters.addRequiredProperty(parameter.getName(), property);
                else
                    parameters.addOptionalProperty(parameter.getName(), property);
            }

            return parameters;
        }
    }

    private static final class ToolParameters extends BaseTransferObject {
        private String type = "object";
        /**
         * HashMap keeps no insertion order, so the properties may come out in a different order
         * from the parameters, while required keeps the order in which names were added.
         */
        private Map<String, ToolParameterProperty> properties = new HashMap<>();
        private List<String> required = new ArrayList<>();

        public String getType() {
            return type;
        }

        public Map<String, ToolParameterProperty> getProperties() {
            return properties;
        }

        public List<String> getRequired() {
            return required;
        }

        final void addOptionalProperty(@NotNull String name, @NotNull ToolParameterProperty property) {
            Objects.requireNonNull(name, "Parameters.addOptionalProperty: name must not be null");
            Objects.requireNonNull(property, "Parameters.addOptionalProperty: property must not be null");
            properties.put(name, property);
        }

        /**
         * Stores the property first and then records the name. A repeated name replaces the
         * earlier property but is appended to required a second time.
         */
        final void addRequiredProperty(@NotNull String name, @NotNull ToolParameterProperty property) {
            this.addOptionalProperty(name, property);
            required.add(name);
        }
    }

    private static final class ToolParameterProperty extends BaseTransferObject {
        private final String type;
        private final String description;

        ToolParameterProperty(@NotNull SessionInfo toolParameter) {
            Objects.requireNonNull(toolParameter, "OpenAIChatCompletionPromptTO.Property: toolParameter must not be null");
            // The type is the type name of the parameter's target, taken from the target rather
            // than from a fixed list.
            this.type = toolParameter.getTarget().getTypeName();
            this.description = toolParameter.getDescription();
        }

        public String getType() {
            return type;
        }

        public String getDescription() {
            return description;
        }
    }
}
