package welroren.secsignerext;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.CntngntUserGroup;

/**
 * Organization-to-group assignments stored as CntngntUserGroup entities. Every method takes an
 * orgId annotated non-null and reports storage failures as DaoException. getGroupNames is
 * annotated never to return null, so callers get an empty list rather than null.
 */
public interface UserGroupAssignmentService extends EntityDao<CntngntUserGroup> {
    /**
     * Get the names of all groups that are assigned to an organization.
     *
     * @param orgId        | the ID of the organization
     * @param nameCaseSort | whether to sort the result by name, ignoring casing
     * @throws DaoException if any internal dao error occurs
     */
    @NotNull
    List<String> getGroupNames(@NotNull Long orgId, boolean nameCaseSort) throws DaoException;

    /**
     * Assign the given user groups to an organization.
     *
     * @param orgId      | the ID of the organization to assign to
     * @param groupNames | the names of the groups to assign
     * @throws DaoException if any internal dao error occurs
     */
    void assignGroups(@NotNull Long orgId, @NotNull List<String> groupNames) throws DaoException;

    /**
     * Deletes all assignment entries of an organization.
     *
     * @param orgId | the ID of the organization
     * @throws DaoException if any internal dao error occurs
     */
    void clearAssignments(@NotNull Long orgId) throws DaoException;

    /**
     * Counts the number of group assignments for an organization.
     *
     * @param orgId | the ID of the organization
     * @return the number of assignments of the organization
     * @throws DaoException if any internal dao error occurs
     */
    long countAssignments(@NotNull Long orgId) throws DaoException;
}
