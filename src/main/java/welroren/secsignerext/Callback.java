package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 *
 * Represents a callback with no return value - results may be side-effectful.
 */
@FunctionalInterface
public interface Callback<T> {

    /**
     * The value is declared non-null. This has the same shape as ValueAction.
     */
    void accept(@NotNull T value);

}
