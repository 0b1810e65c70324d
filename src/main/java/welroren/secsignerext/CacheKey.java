package welroren.secsignerext;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * Base for cache keys. One shared instance is kept for each combined hash of two key objects.
 */
public abstract class CacheKey {
	/**
	 * The map is keyed by the int from Objects.hash, widened to Long.
	 */
	protected static Map<Long, CacheKey> cacheByKey = new HashMap<>();

	protected int hash;


	/**
	 * Returns the existing equal key for this hash, or the one the supplier makes, stored when the hash is free.
	 */
	protected static <T extends CacheKey> CacheKey getOrCreate(@NotNull Object key0, @NotNull Object key1, @NotNull Supplier<T> newCacheKey) {
		Objects.requireNonNull(key0, "Cannot create a config service cache key. First object is null.");
		Objects.requireNonNull(key1, "Cannot create a config service cache key. Second object is null.");
		Objects.requireNonNull(newCacheKey, "Cannot create a config service cache key. The cache key object supplier is null.");

		CacheKey ck = Objects.requireNonNull(newCacheKey.get(), "Cache key object supplier returned a null value.");
		CacheKey shared = cacheByKey.computeIfAbsent(Long.valueOf(Objects.hash(key0, key1)), key -> {
			// The combined hash is preset on the new key, so hashCode returns it without calling
			// getKeyParts.
			ck.hash = key.intValue();
			return ck;
		});
		return shared.equals(ck) ? shared : ck;
	}

	protected abstract Object[] getKeyParts();

	@Override
	public int hashCode() {
		// Zero marks a key that has no hash yet. A real hash of 0 is recomputed on every call.
		if (hash == 0) {
			hash = Arrays.hashCode(getKeyParts());
		}
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		// Two keys of the same runtime class are treated as equal when their key parts match.
		return Arrays.equals(((CacheKey)obj).getKeyParts(), this.getKeyParts());
	}

}
