package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.SigRelatedHash;

/**
 * Data access to SigRelatedHash rows, each linked to one SignedDocHash row through
 * signedDocHashId.
 */
public class SigRelatedHashDao extends BaseDao<SigRelatedHash> {
    public SigRelatedHashDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected SigRelatedHash newEntity() {
        return new SigRelatedHash();
    }

    public List<SigRelatedHash> findAllSorted(Long signedDocHashId, Connection connection) throws SQLException {
        SigRelatedHash condition = new SigRelatedHash();
        condition.setSignedDocHashId(signedDocHashId);
        // Results come back in ascending SigRelatedHashID order.
        condition.setOrderBy("SigRelatedHashID ASC");
        return findMatching(condition, connection);
    }

    /**
     * Finds all SigRelatedHashes with a SignedDocHashId between the given range of values, including
     * the provided IDs. Groups the found {@link SigRelatedHash} entities by the
     * {@link welroren.secpki.bo.SignedDocHash} row they are linked with.
     *
     * @param startID    DB Identifier-value of the first row used in the search
     * @param endID      DB Identifier-value of the last row used in the search
     * @param connection a {@link Connection} to the DB
     * @return a {@link Map} containing the IDs of the rows as keys and their corresponding values.
     * If no data was found the {@link Map} will be empty.
     * @throws SQLException an error occurred while talking with the DB
     */
    public @NotNull Map<Long, LinkedList<SigRelatedHash>> groupByDocHashIdRange(long startID, long endID, Connection connection)
             throws SQLException, JoinException, ConfigParseException, DatabaseException {

        Logger.logSevere("Getting SigRelatedHashes with SignedDocHashId between " + startID + " and " + endID);

        // Get SigRelatedHashes; condition type 10 selects the range between both values.
        SigRelatedHash condition = new SigRelatedHash();
        condition.addBetweenCondition("SignedDocHashId", 10, startID, endID);

        // One SignedDocHash ID can belong to multiple SigRelatedHash objects.
        List<SigRelatedHash> hashes = findMatching(condition, connection);

        Map<Long,LinkedList<SigRelatedHash>> groupedHashes = new HashMap<>();
        for (SigRelatedHash h : hashes) {

            Long signedDocHashRow = h.getSignedDocHashId();
            // Creates the list the first time a SignedDocHash ID is seen, so every group holds at
            // least one hash.
            LinkedList<SigRelatedHash> associatedSigRelatedHashes = groupedHashes.computeIfAbsent(signedDocHashRow,
                    (k) -> new LinkedList<SigRelatedHash>() );
            associatedSigRelatedHashes.add(h);
        }

        // Sort every group.
        for (LinkedList<SigRelatedHash> associatedSigRelatedHashes: groupedHashes.values()) {
            // Each group is sorted by the natural ordering of SigRelatedHash. The order of groups
            // in the HashMap itself is unspecified.
            Collections.sort(associatedSigRelatedHashes);
        }

        return groupedHashes;
    }

    /**
     * Assigns IDs to each {@link SigRelatedHash} which does not have one, starting after the
     * maximum ID already assigned.
     *
     * @param connection a {@link Connection} to the DB
     */
    public void assignMissingIds(Connection connection)
            throws SQLException, ServiceException, DatabaseException {
        Entity entity = new SigRelatedHash();

        // Determine the maximum already assigned ID.
        Long maximumID = selectMax(entity, "SigRelatedHashID", connection);
        Logger.logInfo("Maximum ID in SigRelatedHash is " + maximumID);

        // No assigned ID at all means counting starts from zero.
        if (null == maximumID) {
            maximumID = 0L;
        }

        // For example, a maximum of 41 makes 42 the first ID handed out.
        int nextID = maximumID.intValue() + 1;
        Logger.logSevere("Looking for SigRelatedHash entries without ID.");

        // Now retrieve all SigRelatedHashes which have no ID value set.
        SigRelatedHash condition = new SigRelatedHash();
        condition.setNullAttributes(new String[]{"SigRelatedHashID"});

        // Retrieve the first 1000 SigRelatedHashes without an ID.
        condition.setMaxBoNr(1000L);
        // The loop ends because rows that got an ID no longer match the null-ID condition. Each
        // pass therefore fetches the next 1000 still unassigned.
        boolean isDone = false;
        while (!isDone) {
            List<SigRelatedHash> selectedHashes = findMatching(condition, connection);

            // If no SigRelatedHashes without ID are found it means the assignment is complete.
            if (selectedHashes.isEmpty()) {
                isDone = true;

            } else { // Assign ID to the SigRelatedHashes found.

                // Assign ID to every hash.
                for (SigRelatedHash sigRelatedHash : selectedHashes) {

                    // The condition only selects rows with a null ID, so a set ID means the
                    // selection went wrong and the run stops.
                    if (sigRelatedHash.getId() != null) {
                        throw new ServiceException(
                                "Found SigRelatedHash with ID " + sigRelatedHash.getId()
                                        + " in the list of hashes which shall get an ID.");
                    }

                    SigRelatedHash changedEntity = new SigRelatedHash();
                    changedEntity.setId(Long.valueOf(nextID));
                    // Rows still without an ID are matched by hash and signedDocHashId together.
                    // Several such rows sharing both values all receive the same ID.
                    SigRelatedHash whereParam = new SigRelatedHash();
                    whereParam.setNullAttributes(new String[]{"SigRelatedHashID"});
                    whereParam.setHash(sigRelatedHash.getHash());
                    whereParam.setSignedDocHashId(sigRelatedHash.getSignedDocHashId());
                    updateMatching(changedEntity, whereParam, connection);

                    nextID++;
                }

                // Committing per chunk keeps finished chunks even if a later chunk fails.
                Logger.logSevere("Assigned IDs to " + selectedHashes.size() + " SigRelatedHashes.");

                // Commit at the end of processing every chunk; the next query again finds the
                // hashes still without ID.
                connection.commit();
            }
        }

        // nextID is one past the last ID assigned, so the database sequence must start there to
        // avoid duplicates.
        Logger.logSevere("Finished ID assignment to SigRelatedHash. "
                + "Next free ID and thus start value of database sequence SigRelatedHashID shall be " + nextID);
    }

}
