package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.GenericUserGroup;

/**
 * Keeps only the generic user groups that are still valid for an organisation: they belong to the
 * organisation and the local or external group they reference still exists.
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class GenericUserGroupService {

    @Injected
    private Connection connection;

    /**
     * The group itself if it is valid for the organisation, else null.
     */
    @Nullable
    public GenericUserGroup filterValidGroup(@Nullable GenericUserGroup group, @NotNull Long orgId)
            throws SQLException, ServiceException {
        if (group == null || group.getOrgId() == null || !group.getOrgId().equals(orgId)
                || group.getReferenceId() == null) {
            return null;
        }
        if (DaoFactory.getDao(GenericUserGroupDao.class).resolveGroup(group, connection) == null) {
            Logger.logWarning("Generic user group " + group.getId() + " references group " + group.getReferenceId()
                    + " which no longer exists.");
            return null;
        }
        return group;
    }

    /**
     * The valid groups of the list, in list order.
     */
    @NotNull
    public List<GenericUserGroup> filterValidGroups(@NotNull List<GenericUserGroup> groups, @NotNull Long orgId)
            throws SQLException, ServiceException {
        final List<GenericUserGroup> valid = new ArrayList<>();
        for (GenericUserGroup group : groups) {
            if (filterValidGroup(group, orgId) != null) {
                valid.add(group);
            }
        }
        return valid;
    }
}
