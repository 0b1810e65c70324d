package welroren.secsignerext;

import java.sql.Connection;

import welroren.mobile.bo.ExtUserGroup;

/**
 * A group of an OIDC identity provider's cloud directory, identified there by its object id (or
 * known by name only). In this server it is stored as an external user group of type OIDC of the
 * provider (by name) and may stand for a generic user group referring to that row.
 */
public class OidcDirectoryGroup extends AbstractDirectoryGroup {

    /**
     * The id of the stored external user group, if known.
     */
    private final Long externalGroupId;

    public OidcDirectoryGroup(OidcDirectory directory, String groupId, String name, Long genericId, Long externalGroupId) {
        super(directory, groupId, name, genericId);
        this.externalGroupId = externalGroupId;
    }

    public OidcDirectory getOidcDirectory() {
        return (OidcDirectory) directory;
    }

    public Long getExternalGroupId() {
        return externalGroupId;
    }

    /**
     * The id of the generic user group standing for this group; null when the group or its generic
     * group is not stored.
     */
    @Override
    public Long lookupId(Connection connection) throws ServiceException {
        return lookupStoredId(externalGroupId, ExtUserGroup.TYPE_OIDC, getOidcDirectory().getProviderId(), connection);
    }

    /**
     * Like lookupId, but stores the external user group and its generic user group first when
     * they are missing.
     */
    @Override
    public Long resolveId(Connection connection) throws ServiceException {
        return resolveStoredId(externalGroupId, ExtUserGroup.TYPE_OIDC, getOidcDirectory().getProviderId(), connection);
    }
}
