package welroren.secsignerext;

/**
 * Outcome of an LLM filter: the verdict and the (possibly changed) data.
 *
 * @param <T> the filtered data type
 */
public class FilterResult<T> {

    private final FilterStatus status;
    private final T result;

    public FilterResult(FilterStatus status, T result) {
        this.status = status;
        this.result = result;
    }

    public FilterStatus getStatus() {
        return status;
    }

    public T getResult() {
        return result;
    }
}
