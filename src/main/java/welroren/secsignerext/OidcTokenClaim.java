/*
 * Holds one ID token claim as a name and its AttributeValues, both required to be non-null at
 * construction.
 */
package welroren.secsignerext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Name and values of an OpenID Connect ID token attribute.
 */
public class OidcTokenClaim
{
	private String name;
	private AttributeValues values;
	
	public OidcTokenClaim(@NotNull String name, @NotNull AttributeValues values)
	{
		// These checks enforce at runtime what the NotNull annotations only declare; a null throws
		// NullPointerException with the given message.
		Objects.requireNonNull(name, "OpenID Connect ID token attribute name is null.");
		Objects.requireNonNull(values, "OpenID Connect ID token attribute values are null.");
		this.name = name;
		this.values = values;
	}

	public String getName()
	{
		return name;
	}

	public Object getValue()
	{
		return values.getValue();
	}
	
	@Override
	public String toString()
	{
		return "'"+name+"'='"+values+"'";
	}
}
