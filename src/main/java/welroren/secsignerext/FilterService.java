package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Functional service to filter LLM input and output
 */
@ServiceComponent(scope = ServiceScope.REQUEST, type = ApplicationType.IDSERVER, async = true)
public class FilterService {

  /**
   * Runs the input filters against the given prompt.
   *
   * @param prompt The input to filter
   *
   * @return the result of the input filters for the given prompt
   */
  public static FilterResult<ChatCompletionPrompt> processInput(@NotNull ChatCompletionPrompt prompt) {
    Objects.requireNonNull(prompt, "FilterService.processInput: prompt must not be null");

    // A new chain is built on every call. Input is checked only by BlacklistPromptFilter, run with
    // IoDirection.INPUT.
    FilterChain<ChatCompletionPrompt> filters = createInputFilters();
    return filters.run(IoDirection.INPUT,prompt);
  }

  /**
   * Run the output filters against the generated string.
   *
   * @param string The string to filter.
   *
   * @return the result of the output filters for the given string
   */
  public static FilterResult<String> processOutput(@NotNull String string) {
    Objects.requireNonNull(string, "FilterService.processOutput: string must not be null");

    // Output is checked only by OutputFilter, run with IoDirection.OUTPUT.
    FilterChain<String> filters = createOutputFilters();
    return filters.run(IoDirection.OUTPUT,string);
  }


  /**
   * Define the filters used to filter prompts.
   */
  private static FilterChain<ChatCompletionPrompt> createInputFilters() {
    // The list is raw, so the compiler does not check that added filters fit
    // FilterChain<ChatCompletionPrompt>.
    List filters = new ArrayList<>();
    filters.add(new BlacklistPromptFilter());
    return new FilterChain<>(filters);
  }

  /**
   * Define the filters used to filter generated output from chatbots.
   */
  private static FilterChain<String> createOutputFilters() {
    // The list is raw, so filter types are not checked against FilterChain<String>.
    List filters = new ArrayList<>();
    filters.add(new OutputFilter());
    return new FilterChain<>(filters);
  }

}
