package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 *
 * Describes an action that processes a single non-null value.
 *
 * @param <T> type of input value
 */
@FunctionalInterface
public interface ValueAction<T> {

    /**
     * The value is declared non-null. Results can only come through side effects.
     */
    void accept(@NotNull T value);

}
