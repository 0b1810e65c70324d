/*
 * Maps generic user group type ids to display names and guards inserts of GenUserGroupType rows
 * against duplicate ids. The caller supplies each Connection. Queries and the final insert go to
 * BaseDao.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.GenUserGroupType;

public class GenUserGroupTypeDao extends BaseDao<GenUserGroupType> {

    /**
     * Unmatched ids are not an error: for example, 5 returns "Unknown (5)".
     */
    public static String getTypeName(int id) {
        switch (id) {
            case 1:
                return "UserGroup";
            case 2:
                return "External UserGroup";
            default:
                return "Unknown (" + id + ")";
        }
    }

    @Override
    protected GenUserGroupType newEntity() {
        return new GenUserGroupType();
    }

    @NotNull
    public List<GenUserGroupType> listAll(Connection con) throws SQLException {
        return this.findAll(con);
    }

    public void insert(@NotNull GenUserGroupType type, Connection con) throws SQLException, DatabaseException, ServiceException {
        Objects.requireNonNull(type, "The GenUserGroupType object to be inserted must not be null.");

        // check if already exists
        final GenUserGroupType searchType = new GenUserGroupType();
        searchType.setId(type.getId());

        // A null id skips the duplicate check. Any existing match for the id raises
        // IllegalArgumentException, unlike the ServiceException the external group type DAO
        // throws.
        if(type.getId() != null && this.countMatching(searchType, con) > 0) {
            throw new IllegalArgumentException("The GenUserGroupType object with ID " + type.getId() + " already exists.");
        }

        // The inherited insert is called; this overload would otherwise call itself.
        super.insert(type, con);
    }

    public GenUserGroupTypeDao(RequestContext _reqCtx, DaoConfig _daoConf) {
        super(_reqCtx, _daoConf);
    }
}
