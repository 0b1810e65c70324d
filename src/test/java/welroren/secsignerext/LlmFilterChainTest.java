/*
 * Checks FilterChain.run with lambda filters. An accepted result is handed to the next filter, so
 * trimming and then appending turns the padded input into hello!. A rejection is returned at once
 * without calling the later filters, which the recording list proves by staying empty.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class LlmFilterChainTest {

    @Test
    void eachFilterSeesTheResultOfTheOneBefore() {
        List<TypedFactory<String>> filters = new ArrayList<>();
        // Runs first, so the second filter appends to the already trimmed text.
        filters.add((dir, s) -> new FilterResult<>(FilterStatus.ACCEPTED, s.trim()));
        filters.add((dir, s) -> new FilterResult<>(FilterStatus.ACCEPTED, s + "!"));
        FilterResult<String> result = new FilterChain<>(filters).run(IoDirection.OUTPUT, "  hello ");
        assertEquals(FilterStatus.ACCEPTED, result.getStatus());
        assertEquals("hello!", result.getResult());
    }

    @Test
    void firstRejectionEndsTheChain() {
        List<String> seen = new ArrayList<>();
        List<TypedFactory<String>> filters = new ArrayList<>();
        filters.add((dir, s) -> new FilterResult<>(FilterStatus.REJECTED, s));
        filters.add((dir, s) -> {
            seen.add(s);
            return new FilterResult<>(FilterStatus.ACCEPTED, s);
        });
        FilterResult<String> result = new FilterChain<>(filters).run(IoDirection.INPUT, "question");
        assertEquals(FilterStatus.REJECTED, result.getStatus());
        assertEquals(0, seen.size());
    }
}
