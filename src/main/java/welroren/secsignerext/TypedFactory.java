/*
 * A single-method factory that maps a non-null direction and typed data object to a FilterResult
 * of the same type.
 */
package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface TypedFactory<T> {
 FilterResult<T> create(@NotNull IoDirection inputDirection, @NotNull T dataObject);
}
