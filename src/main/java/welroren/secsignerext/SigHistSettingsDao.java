package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.SigHistSettings;

/**
 * Data access to entity {@link SigHistSettings}.
 */
public class SigHistSettingsDao extends BaseDao<SigHistSettings> {
    public SigHistSettingsDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected SigHistSettings newEntity() {
        return new SigHistSettings();
    }

    /**
     * Fetches all {@link SigHistSettings} entries of a organization.
     *
     * @param orgId identifies the organization
     * @return the Key-Value Pairs of the entries corresponding to the organization. If none was found
     * the returned List is empty.
     */
    public @NotNull List<SigHistSettings> findByOrgId(@NotNull Long orgId, Connection connection)
            throws SQLException {
        // Checked before the query so a null never becomes an empty condition, which could match
        // rows of every organization.
        Objects.requireNonNull(orgId, "Given orgID must not be null.");

        // A fresh entity with only orgId set is the query condition, so every setting of that
        // organization matches; no match gives an empty list.
        SigHistSettings entity = new SigHistSettings();
        entity.setOrgId(orgId);

        return findMatching(entity, connection);
    }

    /**
     * Returns a {@link Map} containing all {@link SigHistSettings} belonging to a specific organization.
     *
     * @param orgId identifies the organization
     * @return the {@link Map} of all requested entries containing their key-value pairs
     * @throws SQLException an error occurred while accessing the DB
     */
    public @NotNull Map<String, Object> getKeyValueMap(@NotNull Long orgId, Connection connection) throws SQLException {

        Objects.requireNonNull(orgId, "Given orgID must not be null.");

        // Get necessary data from DB.
        List<SigHistSettings> histSettings = findByOrgId(orgId, connection);
        Logger.logInfo("Found " + histSettings.size() + " entries for orgID " + orgId);

        // Create return variable and populate it with data.
        Map<String, Object> keyValueMap = new HashMap<>();
        // Values are stored as strings even though the map type allows any Object. Rows sharing a
        // key collapse, and the later row in the result wins.
        for (final SigHistSettings entry : histSettings) {
            String value = entry.getValue();
            keyValueMap.put(entry.getKey(), value);
        }
        return keyValueMap;
    }

    /**
     * Deletes all {@link SigHistSettings} entries for the given orgID.
     *
     * @param orgId      ID of the organization.
     * @param connection a {@link Connection} to the DB which must not be {@code null}.
     * @return the result of the delete operation for this organization.
     * @throws ServiceException if some error occurred while accessing the DB
     */
    public long countByOrgId(@NotNull Long orgId, Connection connection) throws SQLException, ServiceException {

        // Removes every entry of the organization rather than counting them. The returned number
        // is whatever delete reports for that condition.
        Objects.requireNonNull(orgId, "Given orgID must not be null.");

        SigHistSettings entity = new SigHistSettings();
        entity.setOrgId(orgId);

        return deleteMatching(entity, connection);
    }

    /**
     * Inserts the given {@link SigHistSettings} into the DB.
     *
     * @param sigHistSettings the entry to be inserted
     * @param connection      a {@link Connection} to the DB
     * @throws ServiceException should something happen
     */
    public void insert(@NotNull SigHistSettings sigHistSettings, Connection connection)
            throws ServiceException {

        Objects.requireNonNull(sigHistSettings, "Given signature history settings entry must not be null.");

        // Every failure, including an SQLException, reaches the caller as a ServiceException with
        // the original as cause.
        try {
            super.insert(sigHistSettings, connection);
        } catch (DatabaseException | SQLException | ServiceException e) {
            throw new ServiceException("Cannot insert signature history entry.", e);
        }
    }

    /**
     * Updates the entry of the organization which has the same name as the given entry.
     *
     * @param toUpdate   contains the new field values; its name is used to find the right entry.
     * @param orgID      ID of the organization whose entry shall be updated.
     * @param connection a {@link Connection} to the DB
     * @throws ServiceException the updating could not be performed
     */
    public void update(@NotNull SigHistSettings toUpdate, @NotNull Long orgID, Connection connection) throws ServiceException {

        Objects.requireNonNull(toUpdate, "Given signature history settings entry must not be null.");
        Objects.requireNonNull(orgID, "Given organization ID must not be null.");

        try {
            // The row is found by orgId plus key, and the key comes from the entry's name. Every
            // row matching that pair receives the values of toUpdate.
            SigHistSettings condition = newEntity();
            condition.setOrgId(orgID);
            condition.setKey(toUpdate.getName());

            updateMatching(toUpdate, condition, connection);
        } catch (DatabaseException | SQLException | ServiceException e) {
            throw new ServiceException("Cannot update signature history entry with orgID " + orgID
                    + " and Key-Value-Pair {" + toUpdate.getName() + " - " + toUpdate.getValue()
                    + "}.", e);
        }
    }

    /**
     * Inserts the given entry, or updates it if an entry with the same name already exists for the
     * organization.
     *
     * @param toUpdate   contains the object that shall be inserted or updated
     * @param orgID      ID of the organization for which this configuration exists
     * @param connection a {@link Connection} to the DB
     * @throws ServiceException should something happen
     */
    public void insertOrUpdate(@NotNull SigHistSettings toUpdate, @NotNull Long orgID, Connection connection)
            throws ServiceException {

        Objects.requireNonNull(toUpdate, "Given signature history settings entry must not be null.");
        Objects.requireNonNull(orgID, "Given organization ID must not be null.");

        // The same orgId-plus-name condition that update uses, so the count tells which path
        // update would take.
        SigHistSettings condition = newEntity();
        condition.setOrgId(orgID);
        condition.setKey(toUpdate.getName());

        try {

            long countAnswer = countMatching(condition, connection);

            // Zero rows means insert and one row means update. More than one is treated as corrupt
            // data and nothing is written.
            if (countAnswer == 0) { // Is not yet in DB.
                insert(toUpdate, connection);
            } else if (countAnswer == 1) { // Is already saved.
                update(toUpdate, orgID, connection);
            } else {
                // This exception is caught just below and wrapped again, so callers see it as the
                // cause of the outer ServiceException.
                throw new ServiceException("Neither update nor insert was performed: found multiple "
                        + "entries for orgID " + orgID + " and Key-Value-Pair {" + toUpdate.getName() + " - "
                        + toUpdate.getValue() + "}. Only one combination expected.");
            }

        } catch (SQLException | ServiceException e) {
            throw new ServiceException("Cannot insert or update signature history entry with orgID " + orgID
                    + " and Key-Value-Pair {" + toUpdate.getName() + " - "
                    + toUpdate.getValue() + "}.", e);
        }
    }
}
