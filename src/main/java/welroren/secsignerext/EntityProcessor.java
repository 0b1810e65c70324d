package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 *
 * Represents a function that handles processing logic for an entity with a given parameter.
 *
 * @param <T> type of the entity being processed
 * @param <P> type of the additional parameter
 */
@FunctionalInterface
public interface EntityProcessor<T, P extends BusinessObject> {

    /**
     * Both arguments are declared non-null, and the parameter must be a BusinessObject.
     */
    void process(@NotNull T value, @NotNull P param);

}
