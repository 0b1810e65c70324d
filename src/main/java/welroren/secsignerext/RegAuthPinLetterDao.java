package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.ca.certmanage.bo.RegAuthPinLetter;

/**
 * DAO for the PIN letter templates of the registration authorities (RegAuthPinLetter rows) of an
 * org. Every lookup and delete is scoped to the org.
 */
public class RegAuthPinLetterDao extends BaseDao<RegAuthPinLetter> {

    public RegAuthPinLetterDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected RegAuthPinLetter newEntity() {
        return new RegAuthPinLetter();
    }

    /** The PIN letters of the org. */
    @NotNull
    public List<RegAuthPinLetter> listByOrgId(@NotNull Long orgId, Connection connection) throws SQLException {
        Objects.requireNonNull(orgId, "Cannot list PIN letters. OrgId is null.");
        RegAuthPinLetter pattern = new RegAuthPinLetter();
        pattern.setOrgId(orgId);
        return findMatching(pattern, connection);
    }

    /** The PIN letter with the ID if it belongs to the org, else null. */
    public RegAuthPinLetter findById(@NotNull Long id, @NotNull Long orgId, Connection connection) throws SQLException {
        Objects.requireNonNull(id, "Cannot get PIN letter. ID is null.");
        RegAuthPinLetter pattern = new RegAuthPinLetter();
        pattern.setId(id);
        pattern.setOrgId(orgId);
        return findFirstMatching(pattern, connection);
    }

    /** Stores a new PIN letter; its new ID is set on it. */
    public void create(@NotNull RegAuthPinLetter pinLetter, Connection connection)
            throws DatabaseException, ServiceException, SQLException {
        insert(pinLetter, connection);
    }

    /** Writes the set values to the PIN letters matching the filter; returns the count. */
    public long update(@NotNull RegAuthPinLetter values, @NotNull RegAuthPinLetter filter, Connection connection)
            throws DatabaseException, ServiceException, SQLException {
        return updateMatching(values, filter, connection);
    }

    /** Deletes the PIN letter with the ID of the org together with its patterns; returns the count. */
    public long deleteById(@NotNull Long id, @NotNull Long orgId, Connection connection) throws ServiceException, SQLException {
        if (findById(id, orgId, connection) == null) {
            return 0L;
        }
        new RegAuthPatternDao(getRequestContext(), getDaoConfig()).deleteByPinLetterId(id, connection);
        RegAuthPinLetter pattern = new RegAuthPinLetter();
        pattern.setId(id);
        pattern.setOrgId(orgId);
        return deleteMatching(pattern, connection);
    }
}
