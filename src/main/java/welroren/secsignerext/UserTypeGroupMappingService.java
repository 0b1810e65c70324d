/*
 * Stores and queries rows that pair a contingent user type ID with an external user group ID,
 * through BaseDao's inherited filter-based find, insert and delete. Each lookup builds a filter
 * entity with only the searched IDs set. findMappedTypes then turns a group's rows into transfer
 * copies of the user types they name.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.mobile.bo.CntngntUserType;
import welroren.mobile.bo.UsrTyGrpExtGrpMap;

/**
 * The mapping of contingent user types to external (directory or identity provider) user groups: a member of a
 * mapped group gets the user type.
 */
public class UserTypeGroupMappingService extends BaseDao<UsrTyGrpExtGrpMap> {

    public UserTypeGroupMappingService(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected UsrTyGrpExtGrpMap newEntity() {
        return new UsrTyGrpExtGrpMap();
    }

    /**
     * The user types mapped to the external group.
     */
    public List<CntngntUserType2> findMappedTypes(Long extUserGroupId, Connection connection) throws SQLException {
        // Built on each call from this service's own request context and config.
        CntngntUserTypeDao userTypes = new CntngntUserTypeDao(requestContext, daoConfig);
        List<CntngntUserType2> result = new ArrayList<>();
        for (UsrTyGrpExtGrpMap map : findByExtGroup(extUserGroupId, connection)) {
            // Rows whose user type ID finds no user type are skipped, so the list can be shorter
            // than the row list; e.g. three rows with one unknown ID give two entries.
            CntngntUserType userType = userTypes.findById(map.getCntgUTypeId(), connection);
            if (userType != null) {
                // Each found type is copied into a new CntngntUserType2, so callers receive
                // transfer objects rather than the loaded business objects.
                result.add(BaseTransferObject.copyFromBusinessObject(userType, new CntngntUserType2()));
            }
        }
        return result;
    }

    public List<CntngntUserType2> listByGroup(Long extUserGroupId, Connection connection) throws SQLException {
        return findMappedTypes(extUserGroupId, connection);
    }

    public List<UsrTyGrpExtGrpMap> findByExtGroup(Long extUserGroupId, Connection connection) throws SQLException {
        UsrTyGrpExtGrpMap filter = new UsrTyGrpExtGrpMap();
        // Only the group ID is set, so every row of that group matches, whatever its user type.
        filter.setExtUserTGroupId(extUserGroupId);
        return findMatching(filter, connection);
    }

    public List<UsrTyGrpExtGrpMap> findByUserType(Long userTypeId, Connection connection) throws SQLException {
        UsrTyGrpExtGrpMap filter = new UsrTyGrpExtGrpMap();
        filter.setCntgUTypeId(userTypeId);
        return findMatching(filter, connection);
    }

    public void createMapping(Long userTypeId, Long extUserGroupId, Connection connection)
            throws DatabaseException, ServiceException, SQLException {
        UsrTyGrpExtGrpMap map = new UsrTyGrpExtGrpMap();
        map.setCntgUTypeId(userTypeId);
        map.setExtUserTGroupId(extUserGroupId);
        insert(map, connection);
    }

    public long deleteMapping(Long userTypeId, Long extUserGroupId, Connection connection) throws ServiceException, SQLException {
        UsrTyGrpExtGrpMap filter = new UsrTyGrpExtGrpMap();
        filter.setCntgUTypeId(userTypeId);
        // With both IDs set, only rows of exactly this pair are removed; the returned count comes
        // from deleteMatching.
        filter.setExtUserTGroupId(extUserGroupId);
        return deleteMatching(filter, connection);
    }
}
