package welroren.secsignerext;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Runs filters one after the other, each on the result of the one before. The first rejection
 * ends the chain.
 *
 * @param <T> the filtered data type
 */
public class FilterChain<T> {

    private final List<TypedFactory<T>> filters;

    public FilterChain(@NotNull List<TypedFactory<T>> filters) {
        this.filters = filters;
    }

    public FilterResult<T> run(@NotNull IoDirection direction, @NotNull T data) {
        FilterResult<T> result = new FilterResult<>(FilterStatus.ACCEPTED, data);
        for (TypedFactory<T> filter : filters) {
            result = filter.create(direction, result.getResult());
            if (result.getStatus() == FilterStatus.REJECTED) {
                return result;
            }
        }
        return result;
    }
}
