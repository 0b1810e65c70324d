package welroren.secsignerext;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that is built from several maps, where the map merged first wins: a later map only adds
 * the keys that are still missing. Custom layout messages merged before the built-in ones, and
 * cached preview colors merged before the stored ones, so keep their values.
 */
public class MapMerger<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 20261217001L;

	/**
	 * The entries of first, then those of second whose keys first lacks. Null maps count as
	 * empty.
	 */
	public static <K, V> MapMerger<K, V> merge(Map<? extends K, ? extends V> first, Map<? extends K, ? extends V> second) {
		MapMerger<K, V> merger = new MapMerger<>();
		merger.mergeAll(first);
		merger.mergeAll(second);
		return merger;
	}

	/**
	 * Adds the entries whose keys are not yet present; a null map adds nothing.
	 */
	public MapMerger<K, V> mergeAll(Map<? extends K, ? extends V> map) {
		if (map != null) {
			for (Map.Entry<? extends K, ? extends V> entry : map.entrySet()) {
				if (!containsKey(entry.getKey())) {
					put(entry.getKey(), entry.getValue());
				}
			}
		}
		return this;
	}
}
