package welroren.secsignerext;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Pair of a query value and the text displayed for it.
 */
public class QueryDisplayPair
{
    private final String queryValue;
    private final String displayValue; // text shown for the query value

    public QueryDisplayPair(@NotNull String queryValueParam, @NotNull String displayValueParam)
    {
        // Both values are required, and a null throws NullPointerException. So toMap never holds
        // null values.
        this.queryValue = Objects.requireNonNull(queryValueParam, "queryValueParam cannot be null.");
        this.displayValue = Objects.requireNonNull(displayValueParam, "displayValueParam cannot be null.");
    }

    public Map<String, Object> toMap()
    {
        // A fresh map is built per call under the keys query_value and display_value. Changing it
        // does not touch the pair.
        Map<String, Object> result = new HashMap<>();
        result.put("query_value", queryValue);
        result.put("display_value", displayValue);
        return result;
    }
}
