package welroren.secsignerext;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

/**
 * Cache that maps organisation ids to objects.
 *
 * @param <T> The value type of the cache.
 */
public class OrgObjectCache<T> {

	@NotNull
	private Map<Long, T> cache = new HashMap<>();

	@NotNull
	protected Map<Long, T> getCache() {
		return cache;
	}

	/**
	 * Smallest id ever passed to put. It stays null until the first put, and remove, clear and
	 * getOrCompute do not change it.
	 */
	private Long minOrgId;
	public Long getMinOrgId() {
		return minOrgId;
	}

	/**
	 * Safely queries the instance data for the given id.
	 * @param orgId The organisation id to query for.
	 * @return Returns the instance data object to the given id, or null if the id is not in the cache.
	 */
	public T get(@NotNull Long orgId ) {
		return getCache().get( orgId );
	}


	/**
	 * Associates the given org id with the given compute function. If the org id refers to an instance that is already
	 * present in the map, then its previous value is returned.
	 * @param eUnitId The org ID to query or initialise the compute function for.
	 * @param compute The compute function which creates an instance of type {@link T}.
	 * @return Returns the value present in this cache for the given org id. If no value is present, the compute
	 * function is being computed for the given org id, and the result is put into the cache and returned by this method.
	 */
	public T getOrCompute( @NotNull Long eUnitId, @NotNull Function<Long, ? extends T> compute ) {
		// Goes straight to the map, so it bypasses put and any override of it. If compute returns
		// null, nothing is stored.
		return getCache().computeIfAbsent( eUnitId, compute );
	}


	/**
	 * Removes an entry from the cache.
	 * @param orgId The organisation id to remove.
	 * @return Returns the cached object that had been associated with the organisation id before the removal.
	 */
	public T remove(@NotNull Long orgId ) {
		return getCache().remove( orgId );
	}


	/**
	 * Checks, whether the given organisation id is in the cache.
	 * @param orgId The organisation id to query for.
	 * @return Returns true, if the given organisation id is present in the cache, regardless of the cached object
	 * mapped to it.
	 */
	public boolean containsKey(@NotNull Long orgId ) {
		return getCache().containsKey( orgId );
	}


	/**
	 * Adds an id and a new instance data object in the cache.
	 * @param orgId The organisation id to add.
	 * @param instanceData The instance data object to add.
	 * @return Returns the cached object that had been associated with the organisation id before the put operation.
	 */
	public T put(@NotNull Long orgId, T instanceData ) {
		// A null id fails here with NullPointerException before anything is stored.
		Objects.requireNonNull( orgId ,
			"Cannot add orgId to orgId object cache map. OrgId is null.");
		if(minOrgId == null)
			minOrgId = orgId;
		else if(orgId < minOrgId)
			minOrgId = orgId;
		return getCache().put( orgId, instanceData );
	}


	/**
	 * Allows to iterate the key of the cache.
	 * @return Returns the key iterator.
	 */
	public Iterator<Long> keyIterator() {
		// keyIterator, keys, entries and values return live views of the map. Removals through
		// them change the cache and bypass remove.
		return getCache().keySet().iterator();
	}

	/**
	 * Returns the entries of the cache.
	 * @return Returns the set of entries.
	 */
	public Set<Map.Entry<Long, T>> entries() {
		return getCache().entrySet();
	}

	public Set<Long> keys() {
		return getCache().keySet();
	}

	public Collection<T> values() {
		return getCache().values();
	}

	public void forEachEntry( BiConsumer<Long,T> action ) {
		getCache().forEach( action );
	}

	/**
	 * Clears the cache.
	 */
	public void clear() {
		getCache().clear();
	}


	/**
	 * Checks, whether the cache is empty.
	 * @return Returns true, if the cache doesn't contain any value.
	 */
	public boolean isEmpty() {
		return getCache().isEmpty();
	}
}
