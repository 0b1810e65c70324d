package welroren.secsignerext;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * The value or values of one attribute sent to a relying party (an OpenID Connect ID token claim).
 * One value is sent as a plain string, several (e.g. from a comma-separated source) as a list.
 */
public class AttributeValues
{
	private final List<String> values;

	public AttributeValues(@NotNull String... values)
	{
		Objects.requireNonNull(values, "Attribute values are null.");
		this.values = Collections.unmodifiableList(Arrays.asList(values.clone()));
	}

	/**
	 * The single value as a String, or the list of values if there are several (or none).
	 */
	public Object getValue()
	{
		return values.size() == 1 ? values.get(0) : values;
	}

	@Override
	public String toString()
	{
		return values.size() == 1 ? values.get(0) : values.toString();
	}
}
