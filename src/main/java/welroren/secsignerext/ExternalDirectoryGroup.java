package welroren.secsignerext;

import java.sql.Connection;

import welroren.mobile.bo.ExtUserGroup;

/**
 * A group of an external LDAP directory, identified there by its DN. In this server it is stored
 * as an external user group (ExtUserGroup of the directory, by name) and may stand for a generic
 * user group referring to that row.
 */
public class ExternalDirectoryGroup extends AbstractDirectoryGroup {

    /**
     * The id of the stored external user group, if known.
     */
    private final Long externalGroupId;

    public ExternalDirectoryGroup(LdapDirectory directory, String dn, String name, Long genericId,
            Long externalGroupId) {
        super(directory, dn, name, genericId);
        this.externalGroupId = externalGroupId;
    }

    public LdapDirectory getLdapDirectory() {
        return (LdapDirectory) directory;
    }

    public Long getExternalGroupId() {
        return externalGroupId;
    }

    /**
     * The DN of the group, or null when the group is known by name only.
     */
    public String getDn() {
        final String id = getIdentifier();
        return id != null && id.indexOf('=') > 0 ? id : null;
    }

    /**
     * The id of the generic user group standing for this group; null when the group or its generic
     * group is not stored.
     */
    @Override
    public Long lookupId(Connection connection) throws ServiceException {
        return lookupStoredId(externalGroupId, ExtUserGroup.TYPE_LDAP, getLdapDirectory().getExtLdapDirId(), connection);
    }

    /**
     * Like lookupId, but stores the external user group and its generic user group first when
     * they are missing.
     */
    @Override
    public Long resolveId(Connection connection) throws ServiceException {
        return resolveStoredId(externalGroupId, ExtUserGroup.TYPE_LDAP, getLdapDirectory().getExtLdapDirId(), connection);
    }
}
