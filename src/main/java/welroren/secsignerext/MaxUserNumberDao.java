/*
 * Reads and writes one OrgRestriction row per org through the inherited BaseDao query-by-example
 * methods. Every lookup, count and delete builds a filter entity with only orgId set.
 * getOrgRestriction falls back to a default that is not saved. saveOrgRestriction counts the
 * matching rows to choose between an update and an insert, and deleteByOrgId removes rows using
 * the same filter.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.OrgRestriction;

/**
 * Data Access Object for OrgRestriction entities.
 *
 */
public class MaxUserNumberDao extends BaseDao<OrgRestriction> {

    public MaxUserNumberDao(RequestContext requestContext, DaoConfig config) {
        super(requestContext, config);
    }

    @Override
    protected OrgRestriction newEntity() {
        return new OrgRestriction();
    }

    @NotNull
    public OrgRestriction getOrgRestriction(@NotNull Long orgId, Connection conn) throws SQLException, ServiceException {
        Objects.requireNonNull(orgId, "Cannot get OrgRestriction. OrgID is null.");
        // Only the stored row is returned here; the default created below is never written, so
        // each call for an org without a row yields a new unsaved object until saveOrgRestriction
        // persists one.
        OrgRestriction orgConfig = findOrgRestriction(orgId, conn);
        if (orgConfig != null) {
            return orgConfig;
        }
        // create default OrgRestriction
        orgConfig = createDefaultRestriction(orgId);
        return orgConfig;
    }

    @Nullable
    public OrgRestriction findOrgRestriction(@NotNull Long orgId, Connection conn) throws SQLException, ServiceException {
        Objects.requireNonNull(orgId, "Cannot get OrgRestriction. OrgID is null.");
        OrgRestriction orgRestriction = new OrgRestriction();
        orgRestriction.setOrgId(orgId);
        // The filter has only orgId set, so every row of the org matches; when none is found the
        // method returns null rather than a default.
        List<OrgRestriction> entries = findMatching(orgRestriction, conn);
        if (CollectionUtils.isNotEmpty(entries)) {
            return selectSingle(entries, OrgRestriction.class.getSimpleName(), orgId);
        }
        return null;
    }

    @NotNull
    public OrgRestriction saveOrgRestriction(@NotNull final OrgRestriction orgRestriction, Connection conn)
            throws SQLException, DatabaseException, ServiceException {
        Objects.requireNonNull(orgRestriction, "Cannot create or update OrgRestriction. OrgRestriction is null.");
        Objects.requireNonNull(orgRestriction.getOrgId(), "Cannot create or update OrgRestriction. OrgId in OrgRestriction is null.");
        Logger.logSevere("Create or update OrgRestriction " + orgRestriction);
        OrgRestriction criteria = new OrgRestriction();
        criteria.setOrgId(orgRestriction.getOrgId());
        // The row count decides the path: any count above zero means an update, zero means an
        // insert.
        long count = countMatching(criteria, conn);
        if (count > 0) {
            // exists. do update.
            Logger.logSevere("Update the OrgRestriction.");
            // The update values are a fresh copy of the argument, so clearing orgId below leaves
            // the caller's object untouched.
            OrgRestriction updateObject = copyAttributes(orgRestriction, new OrgRestriction(), null);
            // ID must not be updated!
            updateObject.setOrgId(null);
            // maxUserNumber is assigned again straight from the argument after the copy, so the
            // update carries it whatever copyAttributes did with that field.
            updateObject.setMaxUserNumber(orgRestriction.getMaxUserNumber());
            long cnt = updateMatching(updateObject, criteria, conn);
            // The update must touch exactly one row; with two rows for the same org, cnt is 2 and
            // a ServiceException is thrown.
            if (cnt != 1) {
                throw new ServiceException("Can't update OrgRestriction for orgId " + orgRestriction.getOrgId() + " because there are " + cnt + " rows that would be updated.");
            }
        } else {
            // create
            Logger.logSevere("Insert the OrgRestriction.");
            insert(orgRestriction, conn, false);
        }
        // The argument itself is returned, not a reloaded row.
        return orgRestriction;
    }

    /**
     * Creates a default org restriction entry. It is not saved.
     *
     * @param orgId  the org's ID
     * @return the created org restriction
     */
    @NotNull
    private static OrgRestriction createDefaultRestriction(@NotNull Long orgId) {
        Objects.requireNonNull(orgId, "Cannot create default OrgRestriction. OrgID is null.");
        OrgRestriction orgRestriction = new OrgRestriction();
        orgRestriction.setOrgId(orgId);
        return orgRestriction;
    }

    /**
     * Deletes all rows of the org.
     *
     * @return the number of rows deleted
     */
    public long deleteByOrgId(Long orgId, Connection connection) throws ServiceException, SQLException {
        OrgRestriction filter = new OrgRestriction();
        // A null orgId throws a NullPointerException with the message "orgId" before any database
        // call.
        filter.setOrgId(Objects.requireNonNull(orgId, "orgId"));
        return deleteMatching(filter, connection);
    }
}
