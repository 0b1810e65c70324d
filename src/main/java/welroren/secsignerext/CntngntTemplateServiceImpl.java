/*
 * Stores and queries templates through a DAO from DaoFactory on an injected connection, using
 * match objects whose set fields select rows. The find methods and delete(id, org) first resolve
 * the given org with OrgDao.resolveTenantParentId and query with that resolved id, turning a
 * resolution failure into a DaoException. deleteByOrgId, countByUserType and the save methods use
 * ids as given, with no resolution. Each save method counts matches first and updates only when
 * exactly one row matches, writing a reduced copy built by onlyProperties; otherwise it inserts.
 */
package welroren.secsignerext;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.CntngntTemplate;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class CntngntTemplateServiceImpl extends AbstractRepository<CntngntTemplate> implements CntngntTemplateService {
    /**
     * Supplied by injection and handed to the base repository through getConnection; OrgDao
     * resolution also runs on it, so all work in one instance shares this connection.
     */
    @Injected
    private Connection connection;

    @Override
    protected BaseDao<CntngntTemplate> getDao() {
        return DaoFactory.getDao(CntngntTemplateDao.class);
    }

    @Override
    protected CntngntTemplate newEntity() {
        return new CntngntTemplate();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

    /**
     * The match uses the template's own org id, not a resolved parent, together with its id. Only
     * a set id with exactly one matching row leads to an update; a null id, no row or several rows
     * all lead to save, which inserts the full template. Example: id 7 stored once in org 3 gives
     * a count of 1 and an update. Fields outside the update list, such as name, runtime, pay type
     * and the deactivated flag, keep their stored values.
     */
    @Override
    public void saveOrUpdate(@NotNull CntngntTemplate template) throws DaoException {
        CntngntTemplate match = new CntngntTemplate();
        match.setOrgId(template.getOrgId());
        match.setId(template.getId());
        // The null check comes first, so countMatching never runs for a template without an id.
        if (template.getId() != null && countMatching(match) == 1L) {
            // if provided id is set in the database, update will be executed
            updateMatching(match, onlyProperties(template, "cntngntUserTypeId", "titleGerman", "titleEnglish", "descriptionGerman", "descriptionEnglish",
                    "orderby", "setupFeeAmount", "parentTemplate"));
        } else {
            // otherwise a new entry will be created
            save(template);
        }
    }

    /**
     * Sets only the resolved org on the match, so the list includes deactivated templates and
     * every pay type.
     */
    @Override
    @NotNull
    public List<CntngntTemplate> findAllForOrg(@NotNull Long orgId) throws DaoException {
        Objects.requireNonNull(orgId, "Cannot get templates as orgId is null");
        Long isvOrgId;
        // A resolution failure is rethrown as DaoException, the exception the interface declares;
        // the same block recurs in each org-scoped method below.
        try {
            isvOrgId = OrgDao.resolveTenantParentId(orgId, connection);
        } catch (ServiceException e) {
            throw new DaoException("Can't get parent orgid for orgid " + orgId, e);
        }
        CntngntTemplate template = new CntngntTemplate();
        template.setOrgId(isvOrgId);
        return findMatching(template);
    }

    @Override
    public long countByUserType(@NotNull Long cntngntUserTypeId) throws DaoException {
        Objects.requireNonNull(cntngntUserTypeId, "Cannot get count of templates as cntngntUserTypeId is null");
        CntngntTemplate template = new CntngntTemplate();
        template.setCntngntUserTypeId(cntngntUserTypeId);
        return countMatching(template);
    }

    /**
     * Id and resolved org must both match, so an id that exists under a different parent org
     * yields null rather than that template.
     */
    @Override
    @Nullable
    public CntngntTemplate findByIdAndOrg(@NotNull Long cntngntTemplateId, @NotNull Long orgId) throws DaoException {
        Objects.requireNonNull(cntngntTemplateId, "Cannot get templates as is is null");
        Objects.requireNonNull(orgId, "Can't get templates as orgId is null");
        Long isvOrgId;
        try {
            isvOrgId = OrgDao.resolveTenantParentId(orgId, connection);
        } catch (ServiceException e) {
            throw new DaoException("Can't get parent orgid for orgid " + orgId, e);
        }
        CntngntTemplate match = new CntngntTemplate();
        match.setOrgId(isvOrgId);
        match.setId(cntngntTemplateId);
        return findFirstMatching(match);
    }

    /**
     * Two steps in fixed order: first refuse when any template of the resolved org names this id
     * as parentTemplate, then delete by id and org. Checking after the delete would remove a
     * template that is still referenced.
     */
    @Override
    public void delete(@NotNull Long cntngntTemplateId, @NotNull Long orgId) throws DaoException {
        Objects.requireNonNull(cntngntTemplateId, "Cannot delete templates as is is null");
        Objects.requireNonNull(orgId, "Can't delete templates as orgId is null");
        Long isvOrgId;
        try {
            isvOrgId = OrgDao.resolveTenantParentId(orgId, connection);
        } catch (ServiceException e) {
            throw new DaoException("Can't get parent orgid for orgid " + orgId, e);
        }

        // refuse deletion while another template references this one as its parent
        CntngntTemplate parentMatch = new CntngntTemplate();
        parentMatch.setOrgId(isvOrgId);
        parentMatch.setParentTemplate(cntngntTemplateId);
        // Example: two children with parentTemplate 12 give a count of 2 and the exception, and
        // nothing is deleted.
        long templateCount = countMatching(parentMatch);
        if (templateCount > 0) {
            throw new DaoException("Can't delete template with id " + cntngntTemplateId + " because it's the parent of another template. Please delete this first or remove the parent assignment.");
        }

        // then delete template itself
        CntngntTemplate deleteTemplate = new CntngntTemplate();
        deleteTemplate.setOrgId(isvOrgId);
        deleteTemplate.setId(cntngntTemplateId);
        long rowsAffected = deleteMatching(deleteTemplate);
        // Zero rows, for example an id that belongs to another parent org, also raises here.
        if(rowsAffected != 1) {
            throw new DaoException("Can't delete template with id " + cntngntTemplateId + " because it would delete " + rowsAffected + " rows.");
        }
    }

    /**
     * The match sets only name and resolved org, so pay type and the deactivated flag do not
     * narrow the result.
     */
    @Override
    @Nullable
    public CntngntTemplate findByNameAndOrg(@NotNull String cntngntTemplateName, @NotNull Long orgId) throws DaoException {
        Objects.requireNonNull(cntngntTemplateName, "Cannot get templates by name as name is null");
        Objects.requireNonNull(orgId, "Can't get templates by name as orgId is null");
        Long isvOrgId;
        try {
            isvOrgId = OrgDao.resolveTenantParentId(orgId, connection);
        } catch (ServiceException e) {
            throw new DaoException("Can't get parent orgid for orgid " + orgId, e);
        }
        CntngntTemplate match = new CntngntTemplate();
        match.setOrgId(isvOrgId);
        match.setName(cntngntTemplateName);
        return findFirstMatching(match);
    }

    /**
     * Matches user type and resolved org only; deactivated templates and all pay types are
     * included, unlike the two narrowed variants below.
     */
    @Override
    @NotNull
    public List<CntngntTemplate> findByUserType(@NotNull Long cntngntUserTypeId, @NotNull Long orgId) throws DaoException {
        Objects.requireNonNull(cntngntUserTypeId, "Cannot get templates for user type as cntngntUserTypeId is null");
        Objects.requireNonNull(orgId, "Can't get templates for orgId as orgId is null");
        Long isvOrgId;
        try {
            isvOrgId = OrgDao.resolveTenantParentId(orgId, connection);
        } catch (ServiceException e) {
            throw new DaoException("Can't get parent orgid for orgid " + orgId, e);
        }
        CntngntTemplate match = new CntngntTemplate();
        match.setOrgId(isvOrgId);
        match.setCntngntUserTypeId(cntngntUserTypeId);
        return findMatching(match);
    }

    /**
     * Adds deactivated=false and the STANDARD pay type to the user-type match;
     * findCustomByUserType differs only in using CUSTOM.
     */
    @Override
    @NotNull
    public List<CntngntTemplate> findStandardByUserType(@NotNull Long cntngntUserTypeId, @NotNull Long orgId) throws DaoException {
        Objects.requireNonNull(cntngntUserTypeId, "Cannot get templates for user type as cntngntUserTypeId is null");
        Objects.requireNonNull(orgId, "Can't get templates for orgId as orgId is null");
        Long isvOrgId;
        try {
            isvOrgId = OrgDao.resolveTenantParentId(orgId, connection);
        } catch (ServiceException e) {
            throw new DaoException("Can't get parent orgid for orgid " + orgId, e);
        }
        CntngntTemplate match = new CntngntTemplate();
        match.setOrgId(isvOrgId);
        match.setCntngntUserTypeId(cntngntUserTypeId);
        match.setDeactivated(false);
        match.setCntngntPayTypeId(PayType.STANDARD);
        return findMatching(match);
    }

    @Override
    @NotNull
    public List<CntngntTemplate> findCustomByUserType(@NotNull Long cntngntUserTypeId, @NotNull Long orgId) throws DaoException {
        Objects.requireNonNull(cntngntUserTypeId, "Cannot get templates for user type as cntngntUserTypeId is null");
        Objects.requireNonNull(orgId, "Can't get templates for orgId as orgId is null");
        Long isvOrgId;
        try {
            isvOrgId = OrgDao.resolveTenantParentId(orgId, connection);
        } catch (ServiceException e) {
            throw new DaoException("Can't get parent orgid for orgid " + orgId, e);
        }
        CntngntTemplate match = new CntngntTemplate();
        match.setOrgId(isvOrgId);
        match.setCntngntUserTypeId(cntngntUserTypeId);
        match.setDeactivated(false);
        match.setCntngntPayTypeId(PayType.CUSTOM);
        return findMatching(match);
    }

    /**
     * The id is used as given, with no parent resolution, unlike the org-scoped lookups; a
     * DaoException is wrapped as ServiceException, and the count from deleteMatching is returned.
     */
    @Override
    public long deleteByOrgId(@NotNull Long isvOrgId) throws ServiceException {
        Objects.requireNonNull(isvOrgId, "Cannot delete templates for orgID as orgID is null");
        CntngntTemplate match = new CntngntTemplate();
        match.setOrgId(isvOrgId);
        try {
            return deleteMatching(match);
        } catch (DaoException e) {
            throw new ServiceException("Can't delete CntngntTemplate for orgId " + isvOrgId, e);
        }
    }

    /**
     * Matches on user type, runtime and pay type, without any org. Exactly one match leads to
     * an update, while zero or several lead to an insert. The update list leaves out
     * setupFeeAmount and parentTemplate, so those keep their stored values.
     */
    @Override
    public void saveByKey(@NotNull CntngntTemplate template) throws DaoException {
        CntngntTemplate match = new CntngntTemplate();
        match.setCntngntUserTypeId(template.getCntngntUserTypeId());
        match.setRuntime(template.getRuntime());
        match.setCntngntPayTypeId(template.getCntngntPayTypeId());
        // The same match object selects the rows to update, so when the count is 1 the update
        // targets exactly the row that was counted.
        if (countMatching(match) == 1L) {
            // if a matching template is in the database, update will be executed
            updateMatching(match, onlyProperties(template, "cntngntUserTypeId", "titleGerman", "titleEnglish", "descriptionGerman", "descriptionEnglish",
                    "orderby"));
            Logger.info("Updated " + template);
        } else {
            // otherwise a new entry will be created
            save(template);
            Logger.info("Created " + template);
        }
    }

    /**
     * Matches on name with the pay type fixed to NAMED and no org; exactly one match updates the
     * listed fields, and anything else inserts. save stores the template as passed, so NAMED is
     * only a match criterion and is not set on the inserted template here.
     */
    @Override
    public void saveByName(@NotNull CntngntTemplate template) throws DaoException {
        CntngntTemplate match = new CntngntTemplate();
        match.setName(template.getName());
        match.setCntngntPayTypeId(PayType.NAMED);
        if (countMatching(match) == 1L) {
            // if a matching template is in the database, update will be executed
            updateMatching(match, onlyProperties(template, "cntngntUserTypeId", "titleGerman", "titleEnglish", "descriptionGerman", "descriptionEnglish",
                    "orderby"));
            Logger.info("Updated " + template);
        } else {
            // otherwise a new entry will be created
            save(template);
            Logger.info("Created " + template);
        }
    }

    /**
     * The values an update writes: only the named properties of the template. The update writes the
     * set values, so a named property without value keeps its stored value.
     */
    private static CntngntTemplate onlyProperties(@NotNull CntngntTemplate template, String... properties) throws DaoException {
        CntngntTemplate values = new CntngntTemplate();
        for (String property : properties) {
            try {
                // Each property is read from the template and written to the fresh instance
                // through BaseDao's reflective accessors, so the strings must name properties of
                // CntngntTemplate; a reflection failure becomes a DaoException naming the property
                // and the template id.
                BaseDao.setAttribute(values, property, BaseDao.getAttribute(template, property));
            } catch (InvocationTargetException | IllegalAccessException e) {
                throw new DaoException("Can't read " + property + " of template " + template.getId(), e);
            }
        }
        return values;
    }
}
