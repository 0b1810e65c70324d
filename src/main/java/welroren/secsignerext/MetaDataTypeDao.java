package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import welroren.workflow.bo.WflMetaDataType;

/**
 * Data access for the portfolio metadata types of an organisation (WflMetaDataType rows).
 */
public class MetaDataTypeDao extends BaseDao<WflMetaDataType> {

    public MetaDataTypeDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected WflMetaDataType newEntity() {
        return new WflMetaDataType();
    }

    /** The type with the ID if it belongs to the org, else null. */
    public WflMetaDataType findById(Long id, Long orgId, Connection connection) throws SQLException {
        final WflMetaDataType filter = new WflMetaDataType();
        filter.setId(Objects.requireNonNull(id, "Cannot get metadata type. ID is null."));
        filter.setOrgId(orgId);
        return findFirstMatching(filter, connection);
    }

    /** The types of the org with the short name. */
    public List<WflMetaDataType> findAllByShortName(String shortName, Long orgId, Connection connection) throws SQLException {
        final WflMetaDataType filter = new WflMetaDataType();
        filter.setShortName(Objects.requireNonNull(shortName, "Cannot get metadata type. Short name is null."));
        filter.setOrgId(orgId);
        return findMatching(filter, connection);
    }

    /** The active types of the org, loaded when no short names are asked for. */
    public List<WflMetaDataType> findDefaults(Long orgId, Connection connection) throws SQLException {
        final WflMetaDataType filter = new WflMetaDataType();
        filter.setOrgId(Objects.requireNonNull(orgId, "Cannot get metadata types. OrgID is null."));
        filter.setActive(Boolean.TRUE);
        return findMatching(filter, connection);
    }

    /** The key of a type in a map of types: its ID as a string. */
    public static String toMapEntry(WflMetaDataType type) {
        return String.valueOf(type.getId());
    }

    /** The first type of the org with the short name, or null. */
    public WflMetaDataType findByShortName(String shortName, Long orgId, Connection connection) throws SQLException {
        final List<WflMetaDataType> found = findAllByShortName(shortName, orgId, connection);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * The first type of the org with the short name, or null, read with the connection of the
     * current thread.
     */
    public static WflMetaDataType findByShortNameAndOrg(String shortName, Long orgId) throws ServiceException {
        try {
            return DaoFactory.getDao(MetaDataTypeDao.class).findByShortName(shortName, orgId, RequestContext.getThreadConnection());
        } catch (SQLException e) {
            throw new ServiceException("Cannot get metadata type with short name '" + shortName + "': " + e.getMessage(), e);
        }
    }

    /** Deletes the type with the ID if it belongs to the org; returns the count. */
    public long deleteByIdAndOrg(Long id, Long orgId, Connection connection) throws ServiceException, SQLException {
        final WflMetaDataType filter = new WflMetaDataType();
        filter.setId(Objects.requireNonNull(id, "Cannot delete metadata type. ID is null."));
        filter.setOrgId(orgId);
        return deleteMatching(filter, connection);
    }

    /** The types of the org with the given IDs, by ID. */
    public Map<Long, WflMetaDataType> getTypesByIds(List<Long> typeIds, Long orgId, Connection connection)
            throws SQLException, ServiceException {
        Objects.requireNonNull(orgId, "Cannot get metadata types. OrgID is null.");
        final WflMetaDataType filter = new WflMetaDataType();
        filter.setOrgId(orgId);
        try {
            filter.addCondition(filter.getIdName(), Types.VARCHAR, typeIds);
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot set IN pattern for metadata types: " + e.getMessage(), e);
        }
        return toIdMap(findMatching(filter, connection));
    }
}
