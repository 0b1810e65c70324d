package welroren.secsignerext;

/**
 * Verdict of an LLM input or output filter.
 */
public enum FilterStatus {
    /** The data may pass, possibly changed by the filter. */
    ACCEPTED,
    /** The data must not be sent to or shown from the LLM. */
    REJECTED
}
