package welroren.secsignerext;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Tells a reflection mapper which properties of objects of the target type hold nested objects
 * whose maps are to be added to the outer map: either merged into it (their entries at top level)
 * or put under another key.
 *
 * @param <T> the type of the objects whose properties are matched
 */
public class TypedBase<T>
{
	private final Class<T> targetType;

	/** property key (lower case) -> key under which the nested map is put, null when merged */
	private final Map<String, String> targetKeys = new HashMap<>();

	public TypedBase(Class<T> targetType)
	{
		this.targetType = targetType;
	}

	/**
	 * Registers a property whose nested map is added to the outer map.
	 *
	 * @param key       the property key
	 * @param targetKey the key for the nested map, or null to merge its entries into the outer map
	 * @return this, for chaining
	 */
	public TypedBase<T> add(String key, String targetKey)
	{
		targetKeys.put(key.toLowerCase(), targetKey);
		return this;
	}

	public Class<T> getTargetType()
	{
		return targetType;
	}

	public boolean isKeyMatched(String key)
	{
		return key != null && targetKeys.containsKey(key.toLowerCase());
	}

	public boolean isMerged(String key)
	{
		return isKeyMatched(key) && targetKeys.get(key.toLowerCase()) == null;
	}

	/** The key for the nested map; the property key itself when none was registered. */
	public String getTargetKey(String key)
	{
		String targetKey = key == null ? null : targetKeys.get(key.toLowerCase());
		return targetKey != null ? targetKey : key;
	}

	/**
	 * Reads the property of the object and returns it as a map: a transfer object is converted
	 * (with this holder for its own nested properties), a map is returned as it is. Anything else,
	 * a missing property or a failing getter gives null.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> resolveNested(String key, Object object)
	{
		if (object == null || key == null)
			return null;

		Method getter = ChatbotPropertyNames.findGetter(object, key);
		if (getter == null)
			return null;

		Object value;
		try
		{
			value = getter.invoke(object);
		}
		catch (Exception e)
		{
			Logger.logStackTraceWithMessage(e, "Could not read property " + key + " of " + object.getClass().getName());
			return null;
		}

		if (value instanceof BaseTransferObject && this instanceof TypedClassHolderTO)
			return BaseTransferObject.toMap((BaseTransferObject) value, (TypedClassHolderTO) this);
		if (value instanceof BaseTransferObject)
			return BaseTransferObject.toMap((BaseTransferObject) value);
		if (value instanceof Map)
			return (Map<String, Object>) value;
		return null;
	}
}
