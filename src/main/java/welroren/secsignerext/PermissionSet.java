/*
 * Holds permission names in a hash set that only grows. Names are added singly, as varargs, as a
 * collection, or copied from another set, and queries test one name or any of several.
 */
package welroren.secsignerext;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A set of permission names.
 */
public class PermissionSet
{
	@NotNull
	private final Set<String> permissions = new HashSet<>();

	public boolean hasPermission(@Nullable final String permission)
	{
		// A null query always answers false, even if a null was added through a collection.
		return null != permission && this.permissions.contains(permission);
	}

	public boolean hasAnyPermission(@NotNull final String... permissions)
	{
		// Stops at the first match; an empty argument list gives false.
		for (final String permission : permissions)
		{
			if (this.hasPermission(permission))
			{
				return true;
			}
		}
		return false;
	}

	public void addAllFrom(@Nullable final PermissionSet anotherSecSignerPermissionSet)
	{
		if (null == anotherSecSignerPermissionSet)
		{
			// A null source set is ignored rather than rejected, unlike a null collection passed
			// to addAll.
			return;
		}
		
		// Reads the other set's private field directly; duplicate names collapse in the hash set.
		this.addAll(anotherSecSignerPermissionSet.permissions);
	}
	
	public void add(@NotNull final String... permissions)
	{
		this.addAll(Arrays.asList(permissions));
	}

	public void addAll(@NotNull final Collection< String > permissions)
	{
		Objects.requireNonNull(permissions, "Cannot add collection of data permissions. The collection is null.");
		this.permissions.addAll(permissions);
	}
}
