package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Reads typed values from a request's parameter map (query/form parameters or a JSON body).
 * A value may be a single value, an array or a collection; a single value is taken from its
 * first element and a list value from all elements (a string is split at commas). Where several
 * keys are given they are alternative names and the first present one wins.
 */
public final class ParamUtil
{
	private ParamUtil()
	{
	}

	public static boolean containsAnyKey(final Map<String, Object> params, final String... keys)
	{
		for(final String key : keys)
			if(params.get(key) != null)
				return true;
		return false;
	}

	public static String getString(final Map<String, Object> params, final String... keys)
	{
		for(final String key : keys)
		{
			final List<Object> values = toList(params.get(key));
			if(!values.isEmpty() && values.get(0) != null)
				return values.get(0).toString().trim();
		}
		return null;
	}

	/** @throws RestException (400) when the value is not an integer. */
	public static Integer getInteger(final Map<String, Object> params, final String... keys) throws RestException
	{
		final String value = getString(params, keys);
		if(StringUtil.isEmpty(value))
			return null;
		try
		{
			return Integer.valueOf(value);
		}
		catch(final NumberFormatException e)
		{
			throw new RestException("Parameter " + keys[0] + " is not an integer: " + value, 400);
		}
	}

	/** @throws RestException (400) when the value is not a number. */
	public static Float getFloat(final Map<String, Object> params, final String... keys) throws RestException
	{
		final String value = getString(params, keys);
		if(StringUtil.isEmpty(value))
			return null;
		try
		{
			return Float.valueOf(value);
		}
		catch(final NumberFormatException e)
		{
			throw new RestException("Parameter " + keys[0] + " is not a number: " + value, 400);
		}
	}

	/** The IDs of a list parameter; empty when it is absent. @throws RestException (400) for a non-numeric entry. */
	public static List<Long> getList(final Map<String, Object> params, final String key) throws RestException
	{
		final List<Long> ids = new ArrayList<>();
		for(final String value : getStringList(params, key))
		{
			try
			{
				ids.add(Long.valueOf(value));
			}
			catch(final NumberFormatException e)
			{
				throw new RestException("Parameter " + key + " contains an invalid ID: " + value, 400);
			}
		}
		return ids;
	}

	/** The non-empty entries of a list parameter; empty when it is absent. */
	public static List<String> getStringList(final Map<String, Object> params, final String key)
	{
		final List<String> result = new ArrayList<>();
		for(final Object value : toList(params.get(key)))
		{
			if(value == null)
				continue;
			final List<String> parts = value instanceof String ? StringUtil.split((String)value, ",") : List.of(value.toString());
			for(final String part : parts)
				if(!StringUtil.isEmpty(part.trim()))
					result.add(part.trim());
		}
		return result;
	}

	private static List<Object> toList(final Object value)
	{
		if(value == null)
			return List.of();
		if(value instanceof Object[])
			return Arrays.asList((Object[])value);
		if(value instanceof Collection)
			return new ArrayList<>((Collection<?>)value);
		return Arrays.asList(value);
	}
}
