/*
 * Key for the server-wide permission cache, combining a data process name, an owner id and a flag.
 * The two-argument constructor leaves the flag null, while the three-argument one always sets it.
 * Because equals requires matching flags, keys built by the two constructors never match each
 * other. A null UserId gives a null owner id.
 */
package welroren.secsignerext;

import java.util.Objects;

import welroren.user.bo.UserId;

public class PermissionKey
{
    private final String processName;
    private final Long ownerId;
    private final Boolean flag;

    /**
     * Zero means not yet computed: the hash is worked out on the first call and kept, which relies
     * on every hashed field being final.
     */
    private int cachedHash;

    public PermissionKey(final String processName, final Long ownerId)
    {
        super();
        // The name must be non-null, because equals and the hash dereference it without a check.
        Objects.requireNonNull(processName, "Data process name in permission cache must not be null");
        this.processName = processName;
        this.ownerId = ownerId;
        this.flag = null;
    }

    public PermissionKey(final String processName, final UserId ownerId, final boolean folderOrDeleted)
    {
        super();
        Objects.requireNonNull(processName, "Data process name in permission cache must not be null");
        this.processName = processName;
        this.ownerId = null == ownerId ? null : ownerId.getId();
        this.flag = folderOrDeleted;
    }

    @Override
    public int hashCode()
    {
        if (this.cachedHash == 0)
        {
            this.cachedHash = Objects.hash(this.processName, this.ownerId, this.flag);
        }
        return this.cachedHash;
    }

    @Override
    public boolean equals(Object another)
    {
        if (null == another)
        {
            return false;
        }
        if (!( another instanceof PermissionKey) )
        {
            return false;
        }
        PermissionKey key = (PermissionKey) another;
        // Null owner ids match only each other; otherwise the ids must be equal by value.
        if (null == key.ownerId)
        {
            if (null != this.ownerId)
            {
                return false;
            }
        }
        else
        {
            if (null == this.ownerId)
            {
                return false;
            }
            if (!( this.ownerId.equals(key.ownerId) ))
            {
                return false;
            }
        }
        if (!( this.processName.equals(key.processName) ))
        {
            return false;
        }

        // The flag is compared by reference. Autoboxing yields the shared Boolean.TRUE and
        // Boolean.FALSE, and null matches only null.
        return key.flag == this.flag;
    }
}
