package welroren.secsignerext;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Cache that maps organisation ids to objects and that also allows to query for the id of a given object.
 *
 * @param <T> The value type of the cache.
 */
public class ReverseObjectCache<T> extends OrgObjectCache<T> {

	/**
	 * Reverse index from value to org id. Lookups rely on T's equals and hashCode, and equal
	 * values map to the id of the latest put.
	 */
	@NotNull
	private final Map<T, Long> idByValue = new HashMap<>();

	/**
	 * Safely queries for the id fitting to the given object.
	 * @param object The object to find the id for.
	 * @return Returns the id associated with the object. Returns null if the object is not part of the cache.
	 */
	public Long idOf(T object) {
		return idByValue.get( object );
	}


	/**
	 * Safely queries the instance data for the given id.
	 * @param orgId The organisation id to query for.
	 * @return Returns the instance data object to the given id, or null if the id is not in the cache.
	 */
	public T getByKey(@NotNull Long orgId ) {
		return super.get( orgId );
	}


	/**
	 * Adds an id and a new instance data object in the cache.
	 * @param orgId The organisation id to add.
	 * @param instanceData The instance data object to add.
	 * @return Returns the cached object that had been associated with the organisation id before the put operation.
	 */
	@Override
	public T put(@NotNull Long orgId, T instanceData ) {
		// Only put updates the reverse index. getOrCompute and remove in the base class leave it
		// unchanged.
		T previous = super.put( orgId, instanceData );
		if ( previous != null && orgId.equals( idByValue.get( previous ) ) ) {
			idByValue.remove( previous );
		}
		idByValue.put( instanceData, orgId );
		return previous;
	}

	/**
	 * Clears the cache.
	 */
	@Override
	public void clear() {
		super.clear();
		idByValue.clear();
	}
}
