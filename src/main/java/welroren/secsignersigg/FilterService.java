package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import welroren.secsignerext.ApplicationType;
import welroren.secsignerext.ServiceComponent;
import welroren.secsignerext.ServiceScope;

/**
 * Helper service that applies the input and output filters.
 * 
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = true)
public class FilterService {
	
	/**
	 * Applies all input filters on the given prompt and returns the
	 * {@link FilterResult} of the running process.
	 * 
	 * @param modal
	 *            the modal to filter
	 * @return the result of the filtering
	 */
	public static FilterResult<Prompt> filterInput(@NotNull Prompt modal) {
		// Null input fails here with a message instead of inside the chain.
		Objects.requireNonNull(modal, "FilterService.processInput: prompt must not be null");
		return inputFilterChain().process(FilterType.INPUT, modal);
	}

	/**
	 * Applies all output filters on the given text and returns the
	 * {@link FilterResult} of the running process.
	 * 
	 * @param text
	 *            the given text to filter
	 * @return the result of the filtering
	 */
	public static FilterResult<String> filterOutput(@NotNull String text) {
		Objects.requireNonNull(text, "FilterService.processOutput: string must not be null");
		return outputFilterChain().process(FilterType.OUTPUT, text);
	}
	
	/**
	 * A new chain holding a single filter is built on every call, so no chain instance is shared
	 * between calls.
	 */
	private static FilterChain<Prompt> inputFilterChain() {
		List filters = new ArrayList<>();
		filters.add(new InputFilter());
		return new FilterChain<>(filters);  
	}
	private static FilterChain<String> outputFilterChain() {
		List filters = new ArrayList<>();
		filters.add(new OutputFilter());
		return new FilterChain<>(filters);  
	}
}
