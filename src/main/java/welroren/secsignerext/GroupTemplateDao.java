package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.user.bo.GroupTemplate;
import welroren.user.bo.GrpTmpltGenGrp;

/**
 * Data access for group templates (named sets of generic user groups of an org). The group ids of a
 * template are kept in GrpTmpltGenGrp rows; the finders return templates with their group ids.
 */
public class GroupTemplateDao extends BaseDao<GroupTemplate> {

    public GroupTemplateDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected GroupTemplate newEntity() {
        return new GroupTemplate();
    }

    private GrpTmpltGenGrpDao linkDao() {
        return new GrpTmpltGenGrpDao(this.requestContext, this.daoConfig);
    }

    /**
     * The template with this id, or null. The group ids are only loaded when it belongs to the
     * asking org; the caller rejects templates of other orgs.
     */
    public GroupTemplate findById(Long id, Long orgId, Connection connection) throws SQLException {
        GroupTemplate template = findById(id, connection);
        if (template != null && orgId != null && orgId.equals(template.getOrgId())) {
            refreshUserGroups(template, connection);
        }
        return template;
    }

    /** The template with this id in the org, with its group ids, or null. */
    public GroupTemplate findByIdForOrg(Long id, Long orgId, Connection connection) throws SQLException {
        GroupTemplate filter = new GroupTemplate();
        filter.setId(id);
        filter.setOrgId(orgId);
        GroupTemplate template = findFirstMatching(filter, connection);
        if (template != null) {
            refreshUserGroups(template, connection);
        }
        return template;
    }

    /** Like findByIdForOrg, but a missing template is an error. */
    public GroupTemplate getGroupTemplate(Long id, Long orgId, Connection connection) throws SQLException, ServiceException {
        GroupTemplate template = findByIdForOrg(id, orgId, connection);
        if (template == null) {
            throw new ServiceException("Group template with ID '" + id + "' not found in org '" + orgId + "'.");
        }
        return template;
    }

    /** All templates of the org, with their group ids. */
    public List<GroupTemplate> findByOrgId(Long orgId, Connection connection) throws SQLException {
        GroupTemplate filter = new GroupTemplate();
        filter.setOrgId(orgId);
        List<GroupTemplate> templates = findMatching(filter, connection);
        for (GroupTemplate template : templates) {
            refreshUserGroups(template, connection);
        }
        return templates;
    }

    /** Reads the group ids of the template from its link rows. */
    public void refreshUserGroups(GroupTemplate template, Connection connection) throws SQLException {
        GrpTmpltGenGrp filter = new GrpTmpltGenGrp();
        filter.setGroupTemplateId(template.getId());
        List<Long> ids = new ArrayList<>();
        for (GrpTmpltGenGrp link : linkDao().findMatching(filter, connection)) {
            ids.add(link.getGenericUserGroupId());
        }
        template.setGenericUserGroupIdsList(ids);
    }

    /** Stores a new template of the org with its group ids and returns it with its new id. */
    public GroupTemplate create(GroupTemplate template, Long orgId, Connection connection)
            throws DatabaseException, ServiceException, SQLException {
        template.setOrgId(orgId);
        insert(template, connection);
        insertLinks(template, connection);
        return template;
    }

    /** Writes name and description of the template of the org and replaces its group ids. */
    public void update(GroupTemplate template, Long orgId, Connection connection)
            throws DatabaseException, ServiceException, SQLException {
        template.setOrgId(orgId);
        GroupTemplate filter = new GroupTemplate();
        filter.setId(template.getId());
        filter.setOrgId(orgId);
        if (countMatching(filter, connection) == 0) {
            throw new ServiceException("Group template with ID '" + template.getId() + "' not found in org '" + orgId + "'.");
        }
        update(template, connection);
        deleteLinks(template.getId(), connection);
        insertLinks(template, connection);
    }

    /** Deletes the template and its group links. */
    public void deleteById(Long id, Connection connection) throws DatabaseException, ServiceException, SQLException {
        deleteLinks(id, connection);
        GroupTemplate filter = new GroupTemplate();
        filter.setId(id);
        deleteMatching(filter, connection);
    }

    private void deleteLinks(Long templateId, Connection connection) throws ServiceException, SQLException {
        GrpTmpltGenGrp filter = new GrpTmpltGenGrp();
        filter.setGroupTemplateId(templateId);
        linkDao().deleteMatching(filter, connection);
    }

    private void insertLinks(GroupTemplate template, Connection connection) throws DatabaseException, ServiceException, SQLException {
        for (Long groupId : template.getUserGroupIdSet()) {
            GrpTmpltGenGrp link = new GrpTmpltGenGrp();
            link.setGroupTemplateId(template.getId());
            link.setGenericUserGroupId(groupId);
            linkDao().insert(link, connection);
        }
    }
}
