package welroren.secsignerext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * Basic {@link OrgObjectCache} implementation that uses a
 * {@link ConcurrentHashMap} as its cache.
 *
 * @param <T> Object type
 */
public class ConcurrentMapCache<T> extends OrgObjectCache<T> {

    /*
     * (non-Javadoc)
     * @see welroren.secsignerext.OrgObjectCache#getCache()
     */
    @Override
    @SuppressWarnings("javadoc")
    @NotNull
    protected Map<Long, T> getCache() {
        // Returns the field itself, not a copy, so changes made through getCache act on this
        // cache's map.
        return map;
    }

    @NotNull
    private Map<Long, T> map = new ConcurrentHashMap<>();

}
