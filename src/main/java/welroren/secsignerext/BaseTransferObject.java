package welroren.secsignerext;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secsignerext.BusinessObject;

/**
 * Base for transfer objects that are copied to and from business objects and plain maps by
 * reflection over getters and setters. Conversion errors on single properties are logged and
 * skipped, so a conversion can end with only some properties filled.
 */
public abstract class BaseTransferObject implements Serializable, Cloneable
{
	private static final long serialVersionUID = 20220119001L;

	/**
	 * Holds, for each setter key, the alternate map keys that fillFromMap tries when the setter
	 * key itself finds no value.
	 */
	public static class KeyListMap extends HashMap<String, List<String>>
	{
		private static final long serialVersionUID = 1235732082935136203L;

		public static void putList(HashMap<String, List<String>> map, String key, String... setterNames)
		{
			// Arrays.asList gives a fixed-size list, so adding to a stored list later throws
			// UnsupportedOperationException.
			List<String> setTos = Arrays.asList(setterNames);

			map.put(key, setTos);
		}
	}

	@NotNull
	public static <T extends BaseTransferObject, B extends BusinessObject> List<T> convertList(List<B> sourceList,
	                                                                                           Function<B, T> mapper)
	{
		// A null source gives an immutable empty list, never null, so callers can iterate the
		// result but cannot add to it.
		return (sourceList == null)? Collections.emptyList()
			                         : sourceList.stream().map(mapper).collect(Collectors.toList());
	}

	@NotNull
	public static <T extends BaseTransferObject, B extends BusinessObject> T copyFromBusinessObject(B bo, T to)
	{
		// The target is required. A null business object returns the target unchanged.
		Objects.requireNonNull(to, "Cannot convert BO into TO. TO is null.");

		if (bo == null)
			return to;

		Map<String, Method> setterMap = ChatbotPropertyNames.getSetterMap(to);
		Map<String, Method> getterMap = ChatbotPropertyNames.getGetterMap(bo);

		for (Entry<String, Method> entry : getterMap.entrySet())
		{
			Method boGetter = entry.getValue();
			// The setter map is looked up with the lowercased getter key. Getter properties that
			// have no matching setter are skipped.
			Method toSetter = setterMap.get(entry.getKey().toLowerCase());
			if (toSetter == null)
				continue;

			try
			{
				Object boValue = boGetter.invoke(bo);
				Object toValue = ObjectUtils.convert(boValue, toSetter.getParameterTypes()[0]);
				toSetter.invoke(to, toValue);
			}
			catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
			{
				// A failing property is logged and the loop goes on, so the remaining properties
				// are still copied.
				Logger.logStackTrace(e);
			}
		}
		// Attributes of the business object without a getter are read from their field.
		for (String attribute : BaseDao.attributeNamesOf(bo))
		{
			Method toSetter = setterMap.get(attribute.toLowerCase());
			if (toSetter == null || BaseDao.getGetter(bo, attribute) != null)
				continue;
			try
			{
				toSetter.invoke(to, ObjectUtils.convert(BaseDao.getAttribute(bo, attribute), toSetter.getParameterTypes()[0]));
			}
			catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
			{
				Logger.logStackTrace(e);
			}
		}
		return to;
	}

	/**
	 * Copies the values of the source's getters to the business object's setters of the same
	 * property name (case-insensitive), converting types as the DAOs do. A property that fails is
	 * logged and skipped.
	 */
	@NotNull
	public static <B extends BusinessObject> B copyProperties(@NotNull Object source, @NotNull B target)
	{
		Map<String, Method> setters = ChatbotPropertyNames.getSetterMap(target);
		for (Entry<String, Method> getter : ChatbotPropertyNames.getterMap(source).entrySet())
		{
			Method setter = setters.get(getter.getKey());
			if (setter == null)
				continue;
			try
			{
				setter.invoke(target, ObjectUtils.convert(getter.getValue().invoke(source), setter.getParameterTypes()[0]));
			}
			catch (ReflectiveOperationException | IllegalArgumentException e)
			{
				Logger.logStackTrace(e);
			}
		}
		return target;
	}

	@NotNull
	public static <B extends BusinessObject, T extends BaseTransferObject> List<T> fromBusinessObjects(@NotNull List<B> bos,
	                                                                                                   @NotNull Supplier<T> constructor)
	{
		// Each element gets a fresh instance from the supplier. A null element yields that
		// instance unfilled.
		return bos.stream().map(bo -> copyFromBusinessObject(bo, constructor.get())).collect(Collectors.toList());
	}

	@NotNull
	public static <T extends BaseTransferObject> List<Map<String, Object>> toMapList(@NotNull List<T> tos)
	{
		// A null element throws NullPointerException, because toMap(to) rejects null.
		return tos.stream().map(BaseTransferObject::toMap).collect(Collectors.toList());
	}

	@NotNull
	public static <T extends BaseTransferObject> T fillFromMap(Map<String, Object> map, @NotNull T to)
	{
		return fillFromMap(map, to, null);
	}

	@NotNull
	public static <T extends BaseTransferObject> T fillFromMap(Map<String, Object> map,
		  												       @NotNull  T to,
                                                               @Nullable Map<String, List<String>> alternateKeysMap)
	{
		// A null map returns the target unchanged.
		Objects.requireNonNull(to, "Cannot convert map into TO. TO is null.");

		if (map == null)
			return to;

		Map<String, Method> setterMap = ChatbotPropertyNames.getSetterMap(to);

		// Driven by the target's setters, so map entries without a matching setter are ignored.
		for (Entry<String, Method> entry : setterMap.entrySet())
		{
			String key = entry.getKey();
			Method setter = entry.getValue();
			if (setter == null)
				continue;

			try
			{
				// An exact key match is tried first, then a case-insensitive scan. The scan does
				// not stop at the first hit, so when several keys differ only in case, the last
				// one in map iteration order wins.
				Object object = map.get(key);
				// iterate over all keys and fetch key if ignored case matches
				if (object == null)
					for (String key2 : map.keySet())
						if (key2.equalsIgnoreCase(key))
							object = map.get(key2);

				// replace all previously unresolved keys with their alternates
				// using a map (key = setter key :: value = list of alternate keys)
				if (alternateKeysMap != null)
				{
					// The setter key is matched case-insensitively, but alternate keys are matched
					// exactly. Alternates are tried only when nothing was found, and the first
					// non-null value wins in list order. For example, alternates {"email":
					// ["mail"]} with map {"mail": "x"} call setEmail("x").
					Optional<String> setterKeyOpt = alternateKeysMap.keySet().stream()
																   .filter(k -> k.equalsIgnoreCase(key))
																   .findFirst();
					if (setterKeyOpt.isPresent())
					{
						List<String> alternateKeys = alternateKeysMap.get(setterKeyOpt.get());

						if (object == null && CollectionUtils.isNotEmpty(alternateKeys))
							for (String alternateKey : alternateKeys)
							{
								if ((object = map.get(alternateKey)) != null)
									break;
							}
					}
				}

				Class<?> targetType = setter.getParameterTypes()[0];
				// A nested transfer object is always built through its public no-arg constructor
				// and filled recursively. A missing map value therefore sets an unfilled instance,
				// not null.
				if (BaseTransferObject.class.isAssignableFrom(targetType))
				{
					Constructor<?> constructor = targetType.getConstructor();
					object = fillFromMap((Map<String, Object>) object, (BaseTransferObject) constructor.newInstance(), alternateKeysMap);
				}
				else if (object instanceof List
					     && setter.getGenericParameterTypes()[0] instanceof ParameterizedType)
				{
					Type typeArgument = ((ParameterizedType)setter.getGenericParameterTypes()[0]).getActualTypeArguments()[0];
					if (BaseTransferObject.class.isAssignableFrom((Class<?>) typeArgument))
					{
						List<Map<String, Object>> objectAsList = (List<Map<String, Object>>) object;
						List<? extends BaseTransferObject> objectToSet = listFromMaps(objectAsList, (Class<? extends BaseTransferObject>) typeArgument, alternateKeysMap);

						// listFromMaps returns null for an empty list, in which case the original
						// empty list is passed on.
						object = (objectToSet != null)? objectToSet : object;
					}
				}

				// Every value goes through the overridable convertValue, so a subclass can convert
				// per key.
				setter.invoke(to, to.convertValue(key, object, targetType));
			}
			catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException
				   | InstantiationException | NoSuchMethodException | SecurityException e)
			{
				Logger.logStackTrace(e);
			}
		}
		return to;
	}

	/**
	 * Builds one filled instance per map. Returns null for empty input so the caller keeps its own
	 * list.
	 */
	@Nullable
	private static<T extends BaseTransferObject> List<BaseTransferObject> listFromMaps(List<Map<String, Object>> objectAsList, @NotNull Class<T> typeArgument, @Nullable Map<String, List<String>> alternateKeysMap)
			throws NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException
	{
		List<BaseTransferObject> objectToSet = new ArrayList<>();
		for(Map<String, Object> objectAsMap: objectAsList)
			objectToSet.add(fillFromMap(objectAsMap, typeArgument.getConstructor().newInstance(), alternateKeysMap));

		return !objectToSet.isEmpty() ? objectToSet : null;
	}

	/**
	 * Fills the transfer object from a JSON object text and returns it as the given class. Keys in
	 * snake case, as JSON APIs write them ("finish_reason"), are matched to the camel case setters
	 * ("setFinishReason"); keys of maps that no setter takes stay as they are.
	 *
	 * @throws IllegalArgumentException if the text is not a JSON object
	 */
	@NotNull
	@SuppressWarnings("unchecked")
	public static <T extends BaseTransferObject> T convertValue(@NotNull String json, @NotNull T to, @NotNull Class<T> cls)
	{
		Objects.requireNonNull(json, "Cannot convert JSON into TO. JSON is null.");
		Objects.requireNonNull(to, "Cannot convert JSON into TO. TO is null.");
		Map<String, Object> map;
		try
		{
			map = JsonParser.parse(json).toMap();
		}
		catch (JsonParseException e)
		{
			throw new IllegalArgumentException("Cannot convert JSON into " + cls.getName() + ": " + e.getMessage(), e);
		}
		return cls.cast(fillFromMap((Map<String, Object>) camelCaseKeys(map), to));
	}

	@SuppressWarnings("unchecked")
	private static Object camelCaseKeys(Object value)
	{
		if (value instanceof List)
			return ((List<Object>) value).stream().map(BaseTransferObject::camelCaseKeys).collect(Collectors.toList());
		if (!(value instanceof Map))
			return value;

		Map<String, Object> result = new java.util.LinkedHashMap<>();
		for (Entry<String, Object> entry : ((Map<String, Object>) value).entrySet())
		{
			String key = entry.getKey();
			StringBuilder camel = new StringBuilder();
			boolean upper = false;
			for (char c : key.toCharArray())
			{
				if (c == '_' && camel.length() > 0)
					upper = true;
				else
				{
					camel.append(upper ? Character.toUpperCase(c) : c);
					upper = false;
				}
			}
			// Both spellings are kept, so a map value read as a plain map still has its own keys.
			result.put(key, camelCaseKeys(entry.getValue()));
			result.putIfAbsent(camel.toString(), result.get(key));
		}
		return result;
	}

	/**
	 * Copies only the named properties of the transfer object into the business object, e.g.
	 * the attribute names of the business object that the transfer object also offers.
	 */
	@NotNull
	public static <T extends BaseTransferObject, B extends BusinessObject> B copyToBusinessObject(@NotNull T to,
	                                                                                              @NotNull B bo,
	                                                                                              boolean ignoreNullValues,
	                                                                                              @NotNull List<String> attributeNames)
	{
		Objects.requireNonNull(to, "TO.copyToBusinessObject: to must not be null");
		Objects.requireNonNull(bo, "TO.copyToBusinessObject: bo must not be null");
		Objects.requireNonNull(attributeNames, "TO.copyToBusinessObject: attributeNames must not be null");

		Map<String, Object> values = new HashMap<>();
		for (Entry<String, Object> entry : toMap(to, ignoreNullValues).entrySet())
			for (String name : attributeNames)
				if (name.equalsIgnoreCase(entry.getKey()))
					values.put(name, entry.getValue());
		return BaseDao.toBo(values, bo);
	}

	/**
	 * Hook for subclasses. The default converts by target type only and ignores the key.
	 */
	protected Object convertValue(String key, Object object, Class<?> requiredType)
	{
		return ObjectUtils.convert(object, requiredType);
	}

	/**
	 * A null object gives an empty mutable map. Getters named in ignoredGetters are skipped,
	 * matched case-insensitively.
	 */
	public static <T extends BaseTransferObject> Map<String, Object> toMap(T to,
		                                                                   boolean ignoreNullValues,
                                                                           String[] ignoredGetters,
                                                                           @Nullable TypedClassHolderTO classesTOToMerge)
	{
		Map<String, Object> map = new HashMap<>();

		if (to == null)
			return map;

		Class<?> toClass = to.getClass();
		for (Entry<String, Method> entry : ChatbotPropertyNames.getGetterMap(to).entrySet())
		{
			boolean ignored = false;
			if (ignoredGetters != null)
				for (String classRefToIgnore : ignoredGetters)
					if (entry.getKey().equalsIgnoreCase(classRefToIgnore))
					{
						ignored = true;
						break;
					}

			if (ignored)
				continue;

			Object getterValue;
			try
			{
				// A getter that throws is logged and its key is left out of the map.
				getterValue = entry.getValue().invoke(to);
			}
			catch (Exception e)
			{
				Logger.logStackTraceWithMessage(e,"Could not encode value of "
						  + to.getClass().getName() + "." + entry.getValue().getName() + " for map");
				continue;
			}

			if (ignoreNullValues && getterValue == null)
				continue;
			else if (getterValue instanceof BaseTransferObject)
			{
				List<String> ignoredNullFields = new ArrayList<>(Arrays.asList(ignoredGetters));

				// A getter returning an object equal to this one is encoded with its own key added
				// to the ignore list, so that getter is not followed again in the nested call.
				if (getterValue.equals(to))
				{
					ignoredNullFields.add(entry.getKey());
					getterValue = ((BaseTransferObject)getterValue).toMap(ignoreNullValues, ignoredNullFields.toArray(new String[0]), classesTOToMerge);
				}
				else
					getterValue = ((BaseTransferObject)getterValue).toMap(ignoreNullValues, ignoredGetters, classesTOToMerge);
			}

			// Lists and maps of transfer objects are encoded element by element into nested maps.
			if (getterValue instanceof List)
				getterValue = encodeList((List<?>) getterValue, ignoreNullValues, classesTOToMerge);
			else if (getterValue instanceof Map)
				getterValue = encodeMap((Map<?, ?>) getterValue, ignoreNullValues, classesTOToMerge);

			// The first getter producing a key wins. A later getter with the same key is only
			// logged if its value differs or is null.
			if (map.containsKey(entry.getKey()))
			{
				// a field may have been fetched already by another get method in this for loop
				if (getterValue == null || !getterValue.equals(map.get(entry.getKey())))
					Logger.logWarning("Map already contains an entry for method '" + entry.getKey() + "'. Probably there exist a get-method and an is-method in object " + to.getClass().getName() + " with the same name?");
			}
			else
				map.put(entry.getKey(), getterValue);

			// Merging applies only when the holder matches the key and its target type is
			// assignable from the runtime class. A merged nested map goes through putAll and
			// overwrites top-level entries with the same keys.
			if (classesTOToMerge != null && classesTOToMerge.isKeyMatched(entry.getKey())
			 && (classesTOToMerge.getTargetType().isAssignableFrom(toClass)))
			{
				Map<String, Object> nestedMap = classesTOToMerge.resolveNested(entry.getKey(), to);

				if ((nestedMap != null))
				{
					if (classesTOToMerge.isMerged(entry.getKey()))
						map.putAll(nestedMap);
					else
						map.put(classesTOToMerge.getTargetKey(entry.getKey()), nestedMap);
				}
			}
		}

		return map;
	}

	private static List<?> encodeList(@NotNull List<?> list, boolean ignoreNullValues, @Nullable TypedClassHolderTO classesTOToMerge)
	{
		if (list.isEmpty())
			return list;

		// Only the first element decides whether the list is encoded, so the list is expected to
		// hold one kind of element.
		if (!(list.get(0) instanceof BaseTransferObject))
			return list;

		return list.stream()
			.map(value -> toMap((BaseTransferObject)value, ignoreNullValues, classesTOToMerge))
			.collect(Collectors.toList());
	}

	private static Map<?, ?> encodeMap(@NotNull Map<?, ?> map, boolean ignoreNullValues, @Nullable TypedClassHolderTO classesTOToMerge)
	{
		if (map.isEmpty())
			return map;

		// As with lists, only the first value decides whether the map's values are encoded.
		if (!(CollectionUtils.getFirst(map.values()) instanceof BaseTransferObject))
			return map;

		return map.entrySet().stream().collect(Collectors.toMap(
			Entry::getKey,
			e -> toMap((BaseTransferObject) e.getValue(), ignoreNullValues, classesTOToMerge)
		));
	}


	/**
	 * Converts this object to a map.
	 * Getters with the name ":methodesToIgnore" will be ignored
	 * Getters with null values will be removed if ignoreNullValues is set
	 *
	 * @param <T>
	 *            the generic type
	 * @param to
	 *            the to
	 * @param ignoreNullValues
	 *            whether getters returning null are left out
	 * @return the map<String, object>
	 */
	@NotNull
	public static <T extends BaseTransferObject> Map<String, Object> toMap(T to, boolean ignoreNullValues, @Nullable TypedClassHolderTO classesTOToMerge)
	{
		// Unlike the four-argument overload, this one rejects null instead of returning an empty
		// map.
		Objects.requireNonNull(to, "Cannot convert TO into map. TO is null.");
		return toMap(to, ignoreNullValues, ChatbotPropertyNames.IGNORED_METHODS, classesTOToMerge);
	}

	@NotNull
	public static <T extends BaseTransferObject> Map<String, Object> toMap(T to, @Nullable TypedClassHolderTO classesTOToMerge)
	{
		return toMap(to, false, classesTOToMerge);
	}

	/**
	 * Converts this object to a map.
	 * Getters with the name ":methodesToIgnore" will be ignored
	 * Getters with null values will be removed if ignoreNullValues is set
	 *
	 * @param to
	 *            the to
	 *
	 @return the map<String, object>
	 */
	@NotNull
	public static <T extends BaseTransferObject> Map<String, Object> toMap(T to, boolean ignoreNullValues)
	{
		return toMap(to, ignoreNullValues, (TypedClassHolderTO) null);
	}

	@NotNull
	public static <T extends BaseTransferObject> Map<String, Object> toMap(T to)
	{
		return toMap(to, false, (TypedClassHolderTO) null);
	}

	/**
	 * Reads a property from this object. The property can be any type of attribute.
	 * The read attribute must implement the class of the given type.
	 *
	 * @param <T>
	 *            the type which will be returned on success
	 * @param to
	 *            the to
	 * @param property
	 *            the property
	 * @param cls
	 *            the cls
	 * @return the read property
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	@SuppressWarnings("unchecked")
	public static <T> T readProperty(BaseTransferObject to, String property, Class<T> cls) throws IllegalAccessException, InvocationTargetException
	{
		return (T) ObjectUtils.readProperty(to, property, cls);
	}

	/**
	 * Converts this object to a map.
	 * Getters with the name ":methodesToIgnore" will be ignored
	 * Getters with null values will be removed if ignoreNullValues is set
	 *
	 * @param ignoreNullValues
	 *            whether getters returning null are left out
	 * @param ignoredGetters
	 *            the ignored getters
	 * @param classesTOToMerge
	 *            if an entry exists in key array then both maps are merged
	 *@return the map<String, object>
	 */
	public Map<String, Object> toMap(boolean ignoreNullValues, String[] ignoredGetters, @Nullable TypedClassHolderTO classesTOToMerge)
	{
		return toMap(this, ignoreNullValues, ignoredGetters, classesTOToMerge);
	}

	public static <T extends BaseTransferObject, B extends BusinessObject> B toBusinessObject(@NotNull T to, @NotNull B bo)
	{
		try
		{
			// On ConfigParseException the business object is returned without further changes.
			// BaseDao.toBo reports a value it cannot convert as IllegalArgumentException.
			return BaseDao.toBo(toMap(to), bo);
		}
		catch (IllegalArgumentException ce)
		{
			return bo;
		}
	}

	public static <T extends BaseTransferObject, B extends BusinessObject> B toBusinessObject(@NotNull T to,
	                                                                                          @NotNull B bo,
		                                                                                      boolean ignoreNullValues,
		                                                                                      @NotNull List<String> ignoreGetMethods)
	{
		Objects.requireNonNull(to, "TO.convertTOToBO: to must not be null");
		Objects.requireNonNull(bo, "TO.convertTOToBO: bo must not be null");
		Objects.requireNonNull(ignoreGetMethods, "TO.convertTOToBO: ignoreGetMethods must not be null");

		// This adds to the caller's list, so the list must be modifiable. Passing the same list
		// again accumulates the entries twice.
		ignoreGetMethods.addAll(Arrays.asList(ChatbotPropertyNames.IGNORED_METHODS));

		try
		{
			return BaseDao.toBo(to.toMap(ignoreNullValues, ignoreGetMethods.toArray(new String[0]), null), bo);
		}
		catch (IllegalArgumentException ce)
		{
			return bo;
		}
	}
}
