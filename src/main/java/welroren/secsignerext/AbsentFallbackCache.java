package welroren.secsignerext;

import java.util.Objects;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

/**
 * Extends {@link OrgObjectCache} to create objects using an absents
 * function if the requested object is absent.
 *
 * @param <T> Object type
 */
public class AbsentFallbackCache<T> extends OrgObjectCache<T> {

    @NotNull
    private final Function<Long, ? extends T> absentsFunc;

    /**
     * Creates a new instance with the specified {@code absentsFunc}.
     *
     * @param absentFunc the function to get the value for a key if it's
     *                   not present. Cannot be {@code null}.
     * @throws NullPointerException if {@code absentFunc} is {@code null}
     */
    public AbsentFallbackCache(@NotNull Function<Long, ? extends T> absentFunc) {
        // Fails here so a null function shows up when the cache is built, not on the first lookup.
        this.absentsFunc = Objects.requireNonNull(absentFunc, "absentsFunc is null");
    }

    /*
     * (non-Javadoc)
     * @see welroren.secsignerext.OrgObjectCache#get(java.lang.Long)
     */
    @Override
    public T get(@NotNull final Long orgId) {
        // Every lookup goes through getOrCompute with the function given at construction, which
        // was checked non-null there.
        return getOrCompute(orgId, absentsFunc);
    }

}
