package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.GenericUserGroup;
import welroren.user.bo.Group;

/**
 * Endpoint to create/update/delete/view generic user groups
 * <p>
 * Reading without url parameter returns the list of all groups, with a group detail id the details of that group.
 * Updating with a group detail id updates that group, without one a new group is created.
 * Deleting removes the generic user groups with the given ids.
 */
public class GenericUserGroupHandler extends RestRequest {

    @Override
    protected void handleRequest(final RequestContext context, final Connection connection) throws SQLException, ServiceException, RestException {
        if (hasUrlParams()) {
            result = getGenericUserGroupDetails(getLongParam(0), context, connection);
        } else {
            result = getGenericUserGroupList(context, connection);
        }
    }

    @Override
    protected void handleUpdate(final RequestContext context, final Connection connection) throws SQLException, ServiceException, RestException {
        if (hasUrlParams()){
            updateGenericUserGroup(getLongParam(0), context, connection);
            // update since group details id exists.
            return;
        } else { // create!
            result = createGenericUserGroup(context, connection);
        }
    }

    @Override
    protected void handleDelete(final RequestContext context, final Connection connection) throws SQLException, ServiceException, RestException {
        if (hasUrlParams()) {
            final Long[] ids = getLongArrayParam(0);
            if (ids != null) {
                for (final Long currentId : ids)
                    deleteGenericUserGroup(currentId, context, connection);
            }
        }
        else throw wrongParameterCount();
    }

    /**
     * Updates a generic user group according to the request parameters.
     * @param groupId id of the group
     * @param context request context
     * @param connection connection
     * @throws RestException exceptions.
     * @throws ServiceException
     * @throws SQLException
     */
    private final void updateGenericUserGroup(final Long groupId, final RequestContext context, final Connection connection)
            throws RestException, ServiceException, SQLException {
        if (!hasDataRight("welroren.secsignid.rest.v1.GenericUserGroup.updateGenericUserGroup"))
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update a generic user group.", 403);

        // build the group from the request parameters
        final GenericUserGroup inputGug = buildGenericUserGroup();
        final GenericUserGroup idInBuilder = new GenericUserGroup();
        idInBuilder.setId(groupId);
        idInBuilder.setOrgId(getOrgId());
        final GenericUserGroupDao guDao = new GenericUserGroupDao(context, getRequestContext());
        try {
            guDao.updateMatching(inputGug, idInBuilder, connection);
            DirectoryServices.reload(getOrgId(), connection);
        } catch (DatabaseException e) {
            throw new RestException("Generic user group could not be updated: " + e.getMessage(), 500, e);
        }
    }

    /**
     * Delete the configuration for a generic user group with the given id.
     *
     * @param id - id of generic user group
     * @param context session context
     * @param connection Connection object
     * @throws ServiceException Internal server error
     * @throws SQLException SQL error
     */
    private final void deleteGenericUserGroup(@NotNull final Long id, final RequestContext context, final Connection connection)
            throws ServiceException, SQLException, RestException {
        Objects.requireNonNull(id, "Cannot delete GenericUserGroup by ID. Given ID must not be null.");

        if (!hasDataRight("welroren.secsignid.rest.v1.GenericUserGroup.deleteGenericUserGroup")) {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to delete a generic user group.", 403);
        }

        Logger.logInfo("Deleting GenericUserGroup with ID '" + id + "'.");

        final GenericUserGroupDao guDao = new GenericUserGroupDao(context, getRequestContext());
        GenericUserGroup currentRefGroup = guDao.findById(id, connection);

        if (!currentRefGroup.getOrgId().equals(getOrgId())) {
            throw new RestException(
                    "User '" + CurrentUser.getUserName() + "' is not allowed to delete a generic user group of another org.", 403);
        }

        Group foundGroup = null;
        try {
            foundGroup = guDao.resolveGroup(currentRefGroup, connection);
        } catch (SQLException | ServiceException e) {
            Logger.logStackTrace(e);
            throw e;
        }

        if (foundGroup != null) {
            GenericUserGroup ugFilterTmp = new GenericUserGroup();
            ugFilterTmp.setTypeId(currentRefGroup.getTypeId());
            ugFilterTmp.setReferenceId(currentRefGroup.getReferenceId());
            ugFilterTmp.setOrgId(getOrgId());
            if (guDao.countMatching(ugFilterTmp, connection) == 1L) {
                throw new ServiceException("This group cannot be deleted, because it is referenced by " + foundGroup.getName());
            }
        }
        guDao.deleteById(currentRefGroup.getId(), getOrgId(), connection);
    }

    /**
     * Get details of a generic user group with the given detail id
     *
     * @param genericUserGroupId detail id of the generic user group
     * @param context Request context
     * @param connection Connection object
     * @return A map of keys => values representing a single GenericUserGroup and its details
     * @throws RestException Rest exception
     * @throws SQLException SQL error
     * @throws ServiceException Internal server error
     */
    private final Map<String, Object> getGenericUserGroupDetails(final Long genericUserGroupId, final RequestContext context, final Connection connection)
            throws RestException, SQLException, ServiceException {
        if (!hasDataRight("welroren.secsignid.rest.v1.GenericUserGroup.getGenericUserGroupDetails")) {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to get details of a generic user group.", 403);
        }
        // get the generic user group
        final GenericUserGroupDao guDao = DaoFactory.getDao(GenericUserGroupDao.class);
        final GenericUserGroup gug = guDao.findById(genericUserGroupId, connection);
        // check the group against the valid groups of the org
        final GenericUserGroupService guService = ServiceLocator.getInstance().getService(GenericUserGroupService.class);
        final GenericUserGroup foundGug = guService.filterValidGroup(gug, getOrgId());
        if (foundGug == null) {
            throw new RestException("Generic user group with ID '" + genericUserGroupId + "' could not be found.", 404);
        }
        if (!foundGug.getOrgId().equals(getOrgId())) {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to get details of a generic user group of another org.", 403);
        }
        return toGenericGroupMap(foundGug, connection);
    }
    /**
     * Create a new generic user group.
     * @param context Session context
     * @param connection Connection object
     * @return A map of keys => values representing a single GenericUserGroup and its details
     * @throws RestException Rest exception
     * @throws ServiceException
     * @throws SQLException
     */
    private final Map<String, Object> createGenericUserGroup(final RequestContext context, final Connection connection) throws RestException, ServiceException, SQLException {
        if (!hasDataRight("welroren.secsignid.rest.v1.GenericUserGroup.createGenericUserGroup")) {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to create a generic user group.", 403);
        }
        final GenericUserGroup genericUserGroup = buildGenericUserGroup();
        final GenericUserGroupDao genericUserGroupDao = new GenericUserGroupDao(context, getRequestContext());
        try {
            genericUserGroupDao.insert(genericUserGroup, connection);
            DirectoryServices.reload(getOrgId(), connection);
        } catch (DatabaseException e) {
            throw new RestException("Generic user group could not be created: " + e.getMessage(), 500, e);
        }
        return toGenericGroupMap(genericUserGroup, connection);
    }


    /**
     * Builds a generic user group according to the request
     *
     * @return The generated generic user group
     * @throws RestException if a reference id or group type id cannot be parsed
     */
    private final GenericUserGroup buildGenericUserGroup() throws RestException {
        Long refId = null;
        try {
            String refIdString = getRequestParam("referenceid");

            if (!StringUtil.isNullOrEmpty(refIdString))
                refId = Long.valueOf(refIdString);
        } catch (Exception e) {
            throw new RestException("Cannot parse referenceId value: " + e.getMessage(), 400, e);
        }
        Long refersTo = null;
        try {
            String refersToString = getRequestParam("genusergrouptypeid");

            if (!StringUtil.isNullOrEmpty(refersToString))
                refersTo = Long.valueOf(refersToString);
        } catch (Exception e) {
            throw new RestException("Cannot parse genusergrouptypeid value: " + e.getMessage(), 400, e);
        }

        final String name = getRequestParam("genusergroupname");
        GenericUserGroup genericUserGroup = new GenericUserGroup();
        genericUserGroup.setOrgId(getOrgId());
        genericUserGroup.setName(name);
        genericUserGroup.setReferenceId(refId);
        genericUserGroup.setTypeId(refersTo);
        System.out.println("Trying to update " + genericUserGroup);
        return genericUserGroup;
    }

    /**
     * Get a summary of all generic user groups of the org.
     * @param context request context
     * @param connection Connection object
     * @return A map of keys => values representing all GenericUserGroups
     * @throws SQLException SQL error
     * @throws RestException Rest exception
     * @throws ServiceException Internal server error
     */
    private final Map<String, Object> getGenericUserGroupList(final RequestContext context, final Connection connection)
            throws SQLException, RestException, ServiceException {
        if (!checkAuthorizedFor("welroren.secsignid.rest.v1.GenericUserGroup.getGenericUserGroupList", Collections.singletonList(DefaultUserRole.TENANT_ADMIN), context)) {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to get a list of generic user groups.", 403);
        }

        final Map<String, Object> map = new LinkedHashMap<>();
        final GenericUserGroupDao genericUserGroupDao = DaoFactory.getDao(GenericUserGroupDao.class);
        final GenericUserGroup filter = new GenericUserGroup();
        filter.setOrgId(getOrgId());
        filter.setOrderBy("name ASC");

        // get all user groups with the organization of the logged in user
        final List<GenericUserGroup> userGroups = genericUserGroupDao.findMatching(filter, connection);
        // send the user group to the GenericUserGroupService to map it to the valid groups that still exists.
        final List<GenericUserGroup> gugs = ServiceLocator.getInstance().getService(GenericUserGroupService.class).filterValidGroups(userGroups, getOrgId());
        for(final GenericUserGroup current : gugs) {
            if (current.getReferenceId() == null) {
                Logger.logWarning("Found generic user group wich is not linked: " + current);
                continue;
            }
            // create rest result
            Map<String, Object> entryMap = toGenericGroupMap(current, connection);

            entryMap.put("genusergroupdetailsid", current.getId());
            map.put(String.valueOf(current.getId()),entryMap);
        }
        return map;
    }

    private static final Set<Integer> readUpdateDeleteMethods = ALL_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods() {
        return readUpdateDeleteMethods;
    }

    @Override
    public StringBuilder getEmptyHtml() {
        if (hasUrlParams()) {
            return createDetailsDialog();
        }
        return createDialog();
    }

    private final StringBuilder createDialog() {
        StringBuilder genericUgActionDialogSb = loadPattern(
                        "pattern/pattern_genericusergroup_dialog_create_update.html");
        genericUgActionDialogSb.append(renderMap(result, "genericusergroup", true));
        return genericUgActionDialogSb;
    }

    private final StringBuilder createDetailsDialog() {
        final StringBuilder groupDetailSb = loadPattern("pattern/pattern_genericusergroup_dialog_create_update.html");
        StringBuilder detailSb = loadPattern(
                "pattern/pattern_genericusergroup_details.html");
        groupDetailSb.append(detailSb);
        // insert values into pattern
        StringUtil.replacePatterns(groupDetailSb, toStringMap(result));
        return groupDetailSb;
    }
}
