/*
 * Keeps rows that link group names to a user type, through a DAO from DaoFactory on an injected
 * connection. getGroupNames lists a type's names, optionally without eight authentication groups.
 * assignGroups brings the stored names in line with a wanted list by comparing it with
 * getGroupNames, inserting missing rows and deleting surplus ones. clearAssignments and
 * countAssignments act on all rows of one type.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.CntngntUserGroup;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = true)
public class CntngntUserGroupServiceImpl extends AbstractRepository<CntngntUserGroup> implements UserGroupAssignmentService {

    @Injected
    private Connection connection;

    @Override
    protected BaseDao<CntngntUserGroup> getDao() {
        return DaoFactory.getDao(CntngntUserGroupDao.class);
    }

    @Override
    protected CntngntUserGroup newEntity() {
        return new CntngntUserGroup();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

    /**
     * Names come in the order findMatching returns them; with withoutAuthGroups, the descriptions
     * of the eight authentication groups are removed from that list before it is returned.
     */
    @Override
    @NotNull
    public List<String> getGroupNames(@NotNull Long cntngntUserTypeId, boolean withoutAuthGroups) throws DaoException {
        Objects.requireNonNull(cntngntUserTypeId, "Can't get user groups for null cntngntUserTypeId");

        CntngntUserGroup match = new CntngntUserGroup();
        match.setCntngntUserTypeId(cntngntUserTypeId);

        List<String> result =  findMatching(match).stream().map(CntngntUserGroup::getGroupName).collect(Collectors.toList());

        if(withoutAuthGroups) {
            result.remove(DefaultUserGroupName.AUTH_GROUP_SECSIGNID_TWO_FACTOR.getDescription());
            result.remove(DefaultUserGroupName.AUTH_GROUP_FIDO.getDescription());
            result.remove(DefaultUserGroupName.AUTH_GROUP_PWD.getDescription());
            result.remove(DefaultUserGroupName.AUTH_GROUP_TWOSTEP_PWD_SECSIGNID.getDescription());
            result.remove(DefaultUserGroupName.AUTH_GROUP_FIDO_WITH_PW.getDescription());
            result.remove(DefaultUserGroupName.AUTH_GROUP_MAIL_OTP_WITH_PW.getDescription());
            result.remove(DefaultUserGroupName.AUTH_GROUP_TOTP_WITH_PW.getDescription());
            result.remove(DefaultUserGroupName.AUTH_GROUP_SMS_OTP_WITH_PW.getDescription());
        }

        return result;
    }

    @Override
    public void assignGroups(@NotNull Long cntngntUserTypeId, @NotNull List<String> userGroupNamesToAssign) throws DaoException {
        Objects.requireNonNull(cntngntUserTypeId, "Can't update user groups for null cntngntUserTypeId");
        Objects.requireNonNull(userGroupNamesToAssign, "Can't update user groups for null userGroupNames");

        // Reads with false so authentication groups take part in the diff; if they were filtered
        // out, a wanted authentication group would be saved again and an unwanted one never
        // deleted.
        List<String> userGroupNamesAssigned = getGroupNames(cntngntUserTypeId, false);

        // add user group names to user groups assignment
        List<String> userGroupNamesToAdd = userGroupNamesToAssign.stream()
            .filter(s -> !userGroupNamesAssigned.contains(s)).collect(Collectors.toList());

        // remove user group names from user groups assignment
        List<String> userGroupNamesToRemove = userGroupNamesAssigned.stream()
            .filter(s -> !userGroupNamesToAssign.contains(s)).collect(Collectors.toList());

        // Example: assigned [A, B] and wanted [B, C] give C to add and A to remove, and B is left
        // alone. A name listed twice in the wanted list and not yet assigned passes the filter
        // twice.
        for (String userGroupName : userGroupNamesToAdd) {
            Logger.debug("Adding user group " + userGroupName + " to user type " + cntngntUserTypeId);
            CntngntUserGroup newMapping = new CntngntUserGroup();
            newMapping.setGroupName(userGroupName);
            newMapping.setCntngntUserTypeId(cntngntUserTypeId);
            save(newMapping);
        }

        // Removals run after all additions, so when a delete hits anything other than exactly one
        // row, the exception is thrown after the new rows were already saved.
        for (String userGroupName : userGroupNamesToRemove) {
            Logger.debug("Removing user group " + userGroupName + " from user type " + cntngntUserTypeId);
            CntngntUserGroup deleteMapping = new CntngntUserGroup();
            deleteMapping.setGroupName(userGroupName);
            deleteMapping.setCntngntUserTypeId(cntngntUserTypeId);
            long rowsAffected = deleteMatching(deleteMapping);
            if(rowsAffected != 1) {
                throw new DaoException("Can't delete user group " + userGroupName + " from user type " + cntngntUserTypeId + " because it would delete " + rowsAffected + " rows");
            }
        }
    }

    /**
     * Deletes every row for the type and ignores how many were removed, so zero rows is not an
     * error here, unlike in assignGroups.
     */
    @Override
    public void clearAssignments(@NotNull Long cntngntUserTypeId) throws DaoException {
        Objects.requireNonNull(cntngntUserTypeId, "Can't get user groups for null cntngntUserTypeId");
        CntngntUserGroup delete = new CntngntUserGroup();
        delete.setCntngntUserTypeId(cntngntUserTypeId);
        deleteMatching(delete);
    }

    @Override
    public long countAssignments(@NotNull Long cntngntUserTypeId) throws DaoException {
        Objects.requireNonNull(cntngntUserTypeId, "Can't get user group count for null cntngntUserTypeId");
        CntngntUserGroup match = new CntngntUserGroup();
        match.setCntngntUserTypeId(cntngntUserTypeId);
        return countMatching(match);
    }
}
