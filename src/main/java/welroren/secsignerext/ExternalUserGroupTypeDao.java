/*
 * Maps numeric provider type ids to display names and guards inserts of ExtUserGroupType rows
 * against duplicate type ids. The caller supplies the Connection to each database call. Reads and
 * the final insert go to BaseDao.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.ExtUserGroupType;

public class ExternalUserGroupTypeDao extends BaseDao<ExtUserGroupType> {

    /**
     * Ids other than 1 and 2 do not fail; they are echoed back, so 7 yields "Unknown (7)".
     */
    public static String getProviderName(int id) {
        switch (id) {
            case 1:
                return "LDAP";
            case 2:
                return "Azure AD";
            default:
                return "Unknown (" + id + ")";
        }
    }

    @NotNull
    public List<ExtUserGroupType> listAll(Connection con) throws SQLException {
        return this.findAll(con);
    }

    public void insert(@NotNull ExtUserGroupType type, Connection con) throws SQLException, ServiceException, DatabaseException {
        Objects.requireNonNull(type, "Cannot insert ExternalUserGroupType. Given type must not be null.");

        // check if already exists
        final ExtUserGroupType searchType = new ExtUserGroupType();
        searchType.setTypeId(type.getTypeId());

        // A null type id skips the duplicate check entirely and goes straight to insert. A
        // non-null id is rejected when countMatching reports any row for a template holding only
        // that id.
        if(type.getTypeId() != null && this.countMatching(searchType, con) > 0) {
            throw new ServiceException("Cannot insert ExternalUserGroupType. Given type already exists in database.");
        }

        // The inherited insert is called instead of re-entering this overload.
        super.insert(type, con);
    }

    public ExternalUserGroupTypeDao(RequestContext _reqCtx, DaoConfig _daoConf) {
        super(_reqCtx, _daoConf);
    }

    @Override
    protected ExtUserGroupType newEntity() {
        return new ExtUserGroupType();
    }
}
