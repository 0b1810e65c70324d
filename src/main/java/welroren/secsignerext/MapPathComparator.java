package welroren.secsignerext;

import java.util.Comparator;
import java.util.Date;
import java.util.Map;

/**
 * Comparator that compares values of a {@link Map} by the value of one of its paths. Dates are sorted from newest to
 * oldest.
 *
 */
public class MapPathComparator implements Comparator<String>
{
	/**
	 * Map with values to sort by
	 */
	private Map<String, Object> values;

	/**
	 * Path of value to sort by
	 */
	private String[] keyPath;

	/**
	 * Creates new instance with given map and path for values to sort by.
	 *
	 * @param values
	 *            Map with values to sort by
	 *
	 * @param keyPath
	 *            Path of value to sort by
	 */
	public MapPathComparator(Map<String, Object> values, String[] keyPath)
	{
		super();
		this.values = values;
		this.keyPath = keyPath;
	}

	/**
	 * Compares values from {@link #values} to compare with given keys that are located in {@link #values} map.
	 *
	 * @param o1
	 *            first key in {@link #values} map
	 * @param o2
	 *            second key in {@link #values} map
	 *
	 * @return negative, zero or positive value according to result of comparison of resolved values. All values are
	 *         compared to each other considering they value at {@link #keyPath} string array.
	 *
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public int compare(String o1, String o2)
	{
		Object v1;
		Object v2;

		if (values.get(o1) instanceof Map && values.get(o2) instanceof Map == true)
		{
			// get level of compare key paths
			Map<String, Object> map1 = (Map<String, Object>) values.get(o1);
			Map<String, Object> map2 = (Map<String, Object>) values.get(o2);

			// check if values must be taken from deeper level
			int depth = keyPath.length - 1;

			if (depth > 0)
			{
				// yes, get sub maps recursively
				for (int i = 0; i < keyPath.length - 1; i++)
				{
					map1 = map1 == null ? null : (Map<String, Object>) map1.get(keyPath[i]);
					map2 = map2 == null ? null : (Map<String, Object>) map2.get(keyPath[i]);
				}
			}

			v1 = map1 == null ? null : map1.get(keyPath[depth]);
			v2 = map2 == null ? null : map2.get(keyPath[depth]);

			if (v1 instanceof Date && v2 instanceof Date)
			{
				// compare date objects: newest at top
				return -1 * ((Date) v1).compareTo((Date) v2);
			}
			else if (v1 instanceof String && v2 instanceof String)
			{
				// compare string objects
				return ((String) v1).toLowerCase().compareTo(((String) v2).toLowerCase());
			}
			else if (v1 instanceof Comparable && v2 instanceof Comparable)
			{
				// compare other comparable objects
				return ((Comparable<Object>) v1).compareTo(v2);
			}
		}
		else
		{
			v1 = values.get(o1);
			v2 = values.get(o2);
		}

		if (v1 == null && v2 == null)
			return 0;

		if (v1 == null)
			return -1;

		if (v2 == null)
			return 1;

		return String.valueOf(v1).toLowerCase().compareTo(String.valueOf(v2).toLowerCase());
	}
}
