package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.user.bo.GroupTemplate;

/**
 * Endpoint to create/view/update/delete group templates
 * <p>
 * Reading without url parameter returns the list of all group templates, with a group template id its details.
 * Updating with a group template id updates that template, without one a new template is created.
 * Deleting removes the group templates with the given ids.
 */
public class GroupTemplateHandler extends RestRequest {

    private static final Set<Integer> readUpdateDeleteMethods = ALL_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods() {
        return readUpdateDeleteMethods;
    }

    @Override
    protected void handleRequest(final RequestContext context, final Connection connection) throws SQLException, ServiceException, RestException {
        if (hasUrlParams())
            result = getGroupTemplateDetails(getLongParam(0), context, connection);
        else
            result = getGroupTemplateList(context, connection);
    }

    /**
     * Get all details of the group template with the given id.
     *
     * @param groupTemplateId ID of the requested group template
     * @param context Request context
     * @param connection Connection object
     * @return A map of keys and values that represents a single group template
     * @throws RestException Rest exception
     * @throws SQLException SQL error
     * @throws ServiceException Internal server error
     */
    private final Map<String, Object> getGroupTemplateDetails(final Long groupTemplateId, final RequestContext context, final Connection connection)
            throws RestException, SQLException, ServiceException {
        if (!hasDataRight("welroren.secsignid.rest.v1.GroupTemplate.getGroupTemplateDetails"))
                throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to view group template details.", 403);
        final GroupTemplateDao gtDao = DaoFactory.getDao(GroupTemplateDao.class);
        final GroupTemplate groupTemplate = gtDao.findById(groupTemplateId, getOrgId(), connection);
        if (groupTemplate == null) {
            throw new RestException("Group template with id " + groupTemplateId + " was not found.", 404);
        }
        if (!groupTemplate.getOrgId().equals(getOrgId())) {
            throw new RestException(
                    "User '" + CurrentUser.getUserName() + "' is not allowed to get details of a group template of another org.", 403);
        }
        return toGroupTemplateMap(groupTemplate);
    }

    /**
     * Get all details of all configured group templates.
     * @param context reqquest context
     * @param connection Connection object
     * @return A map of keys and values that represents all group templates
     * @throws SQLException Internal server error
     * @throws RestException Rest exception
     * @throws ServiceException
     */
    private final Map<String, Object> getGroupTemplateList(final RequestContext context, final Connection connection)
            throws SQLException, RestException, ServiceException {
        if (!checkAuthorizedFor("welroren.secsignid.rest.v1.GroupTemplate.getGroupTemplateList", Collections.singletonList(DefaultUserRole.TENANT_ADMIN), context)) {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to view the list of group templates.", 403);
        }
        final GroupTemplateDao gtDao = DaoFactory.getDao(GroupTemplateDao.class);
        final List<GroupTemplate> groupTemplates = gtDao.findByOrgId(getOrgId(), connection);
        final Map<String, Object> map = new LinkedHashMap<>();
        for (final GroupTemplate groupTemplateEntry : groupTemplates){
            map.put(String.valueOf(groupTemplateEntry.getId()),toGroupTemplateMap(groupTemplateEntry));
        }

        return map;
    }

    @Override
    protected void handleUpdate(final RequestContext context, final Connection connection) throws SQLException, ServiceException, RestException {
        if (hasUrlParams()){
            updateGroupTemplate(getLongParam(0), context, connection);
        } else {
            result = createGroupTemplate(context, connection);
        }
    }

    /**
     * Build a group template object from the request parameters.
     * @return the translated group tempalte object
     */
    private final GroupTemplate buildGroupTemplate(){
        GroupTemplate groupTemplate = new GroupTemplate();
        String groupTemplateName = getRequestParam("grouptemplatename");
        String description = getRequestParam("description");
        String groupTemplateIdString = getRequestParam("grouptemplateid");
        Long groupTemplateId = StringUtil.hasText(groupTemplateIdString) ? Long.valueOf(groupTemplateIdString): null;

        List<Long> genericUserGroupIds = getLongList("genericusergroupids");

        // set everything
        groupTemplate.setName(groupTemplateName);
        groupTemplate.setDescription(description);
        groupTemplate.setGenericUserGroupIdsList(genericUserGroupIds);
        groupTemplate.setId(groupTemplateId);
        groupTemplate.setOrgId(getOrgId());

        return groupTemplate;
    }


    /**
     * Update group template configuration
     *
     * @param groupTemplateId the group template id in DB.
     * @param context Request context
     * @param connection Connection object
     * @throws ServiceException Internal server error
     * @throws SQLException SQL error
     * @throws RestException Rest exception
     */
    private final void updateGroupTemplate(final Long groupTemplateId, final RequestContext context, final Connection connection)
            throws ServiceException, SQLException, RestException {
        if (!hasDataRight("welroren.secsignid.rest.v1.GroupTemplate.updateGroupTemplate")){
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update a group template.", 403);
        }
        if (groupTemplateId == null){
            throw new ServiceException("No groupTemplateId was provided.");
        }
        // build the new group template whose configuration should be used.
        final GroupTemplate newGroupTemplate = buildGroupTemplate();
        // detail id, set id
        newGroupTemplate.setId(groupTemplateId);
        // update whole configuration
        try {
            DaoFactory.getDao(GroupTemplateDao.class).update(newGroupTemplate, getOrgId(), connection);
        } catch (DatabaseException e) {
            throw new RestException("Group Template could not be updated: " + e.getMessage(), 500, e);
        }

    }

    /**
     * Create a new group template
     * @param context request context
     * @param connection Connection object
     * @throws ServiceException Internal server error
     * @throws SQLException SQL error
     * @throws RestException Rest exception
     */
    private final Map<String, Object> createGroupTemplate(final RequestContext context, final Connection connection)
            throws ServiceException, SQLException, RestException {
        if (!hasDataRight("welroren.secsignid.rest.v1.GroupTemplate.createGroupTemplate")){
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to create a group template.", 403);
        }
        GroupTemplate newGroupTemplate = buildGroupTemplate();
        try {
            newGroupTemplate = DaoFactory.getDao(GroupTemplateDao.class).create(newGroupTemplate, getOrgId(), connection);
            return toGroupTemplateMap(newGroupTemplate);
        } catch (DatabaseException e) {
            throw new RestException("Group template could not be created: " + e.getMessage(), 500, e);
        }
    }

    @Override
    protected void handleDelete(final RequestContext context, final Connection connection) throws SQLException, ServiceException, RestException {
        if (hasUrlParams()){
            final Long[] groupDetailIds = getLongArrayParam(0);
            if (groupDetailIds != null) {
                for(final Long groupDetailId: groupDetailIds){
                    deleteGroupTemplate(groupDetailId, context, connection);
                }
            }
        } else throw wrongParameterCount();
    }


    /**
     * Delete a group template with all relations
     *
     * @param groupTemplateId ID of the requested group template
     * @param context         Request context
     * @param connection      Connection object
     * @throws RestException    Rest exception
     * @throws SQLException     SQL error
     * @throws ServiceException Internal server error
     */
    private final void deleteGroupTemplate(final Long groupTemplateId, final RequestContext context, final Connection connection)
            throws ServiceException, RestException, SQLException {
        if (!hasDataRight("welroren.secsignid.rest.v1.GroupTemplate.deleteGroupTemplate")) {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to delete a group template.", 403);
        }
        if (groupTemplateId == null) {
            throw new ServiceException("No groupTemplateId was provided.");
        }
        final GroupTemplateDao gtDao = DaoFactory.getDao(GroupTemplateDao.class);
        final GroupTemplate groupTemplate = gtDao.findById(groupTemplateId, getOrgId(), connection);
        if (groupTemplate == null || !getOrgId().equals(groupTemplate.getOrgId())) {
            throw new RestException(
                    "User '" + CurrentUser.getUserName() + "' is not allowed to delete a group template of another org.", 403);
        }
        try {
            gtDao.deleteById(groupTemplateId, connection);
        } catch (DatabaseException e) {
            throw new RestException("Group template could not be deleted: " + e.getMessage(), 500, e);
        }
    }

    @Override
    public StringBuilder getEmptyHtml() {
        if (hasUrlParams()) {
            return createDetailsDialog();
        }
        return createDialog();
    }

    private final StringBuilder createDialog() {
        StringBuilder groupDetailSb = loadPattern(
                        "pattern/pattern_grouptemplate_dialog_create_update.html");
        groupDetailSb.append(renderMap(result, "grouptemplate", true));
        return groupDetailSb;
    }

    private final StringBuilder createDetailsDialog() {
        final StringBuilder groupDetailSb = loadPattern("pattern/pattern_grouptemplate_dialog_create_update.html");
        StringBuilder detailSb = loadPattern(
                        "pattern/pattern_grouptemplate_details.html");
        groupDetailSb.append(detailSb);
        // insert values into pattern
        StringUtil.replacePatterns(groupDetailSb, toStringMap(result));
        return groupDetailSb;
    }
}
