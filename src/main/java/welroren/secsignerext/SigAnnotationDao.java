package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.bo.SigAnnotation;

/**
 * Data access for the signature annotations configured per org (SigAnnotation rows).
 */
public class SigAnnotationDao extends BaseDao<SigAnnotation> {

    public SigAnnotationDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected SigAnnotation newEntity() {
        return new SigAnnotation();
    }

    /**
     * Deletes the signature annotations of the org.
     *
     * @return the number of rows deleted
     */
    public long deleteByOrgId(Long orgId, Connection connection) throws ServiceException, SQLException {
        if (orgId == null) {
            throw new ServiceException("Cannot delete by org. OrgId is null.");
        }
        final SigAnnotation filter = new SigAnnotation();
        filter.setOrgId(orgId);
        return deleteMatching(filter, connection);
    }

    /**
     * The annotations matching the pattern's set attributes (and its null attributes).
     */
    public List<SigAnnotation> find(SigAnnotation pattern, Connection connection) throws SQLException {
        return findMatching(pattern, connection);
    }

    /**
     * Stores a new annotation for the org; the annotation's own orgId is replaced by the given one.
     */
    public void insert(SigAnnotation annotation, Long orgId, Connection connection) throws ServiceException, SQLException {
        if (orgId == null) {
            throw new ServiceException("Cannot insert signature annotation. OrgId is null.");
        }
        annotation.setOrgId(orgId);
        try {
            insert(annotation, connection);
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot insert signature annotation for org " + orgId + ": " + e.getMessage(), e);
        }
    }

    /**
     * Updates the stored annotation with the annotation's ID; it must belong to the org.
     */
    public void update(SigAnnotation annotation, Long orgId, Connection connection) throws ServiceException, SQLException {
        if (orgId == null || annotation.getId() == null) {
            throw new ServiceException("Cannot update signature annotation. OrgId or annotation ID is null.");
        }
        final SigAnnotation filter = new SigAnnotation();
        filter.setId(annotation.getId());
        filter.setOrgId(orgId);
        if (findMatching(filter, connection).isEmpty()) {
            throw new ServiceException("Cannot update signature annotation " + annotation.getId() + ". It does not belong to org " + orgId + ".");
        }
        annotation.setOrgId(orgId);
        try {
            update(annotation, connection);
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot update signature annotation " + annotation.getId() + ": " + e.getMessage(), e);
        }
    }
}
