package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.secpki.bo.SignedDocHash;

public class SignedDocHashDao extends BaseDao<SignedDocHash> {
    public SignedDocHashDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected SignedDocHash newEntity() {
        return new SignedDocHash();
    }

    /**
     * Assigns IDs to each {@link welroren.secpki.bo.SignedDocHash} which does not have one,
     * starting after the maximum ID already assigned.
     *
     * @param connection a {@link Connection} to the DB
     */
    public void assignMissingIds(Connection connection)
            throws SQLException, ServiceException, DatabaseException {
        Entity entity = new SignedDocHash();

        // Determine the maximum already assigned ID.
        Long maximumID = selectMax(entity, "SignedDocHashID", connection);
        Logger.logInfo("Maximum ID in SignedDocHash is " + maximumID);

        // No assigned ID at all means counting starts from zero.
        if (null == maximumID) {
            maximumID = 0L;
        }

        // For example, a maximum of 41 makes 42 the first ID handed out.
        int nextID = maximumID.intValue() + 1;
        Logger.logSevere("Looking for SignedDocHash entries without ID.");

        // Now retrieve all SignedDocHashes which have no ID value set.
        SignedDocHash condition = new SignedDocHash();
        // Rows come oldest dateCreated first, so within one run the IDs ascend with creation time.
        condition.setNullAttributes(new String[]{"SignedDocHashID"});

        // Order SignedDocHashes by their dateCreated Column.
        condition.setOrderBy("dateCreated ASC");

        // Retrieve the first 1000 SignedDocHashes without an ID.
        condition.setMaxBoNr(1000L);
        boolean isDone = false;
        while (!isDone) {
            List<SignedDocHash> selectedHashes = findMatching(condition, connection);

            // If no SignedDocHashes without ID are found it means the assignment is complete.
            if (selectedHashes.isEmpty()) {
                isDone = true;

            } else { // Assign ID to the SignedDocHashes found.

                // Assign ID to every hash.
                for (SignedDocHash signedDocHash : selectedHashes) {

                    if (signedDocHash.getId() != null) {
                        throw new ServiceException(
                                "Found SignedDocHash with ID " + signedDocHash.getId()
                                        + " in the list of hashes which shall get an ID.");
                    }

                    SignedDocHash changedEntity = new SignedDocHash();
                    changedEntity.setId(Long.valueOf(nextID));
                    SignedDocHash whereParam = new SignedDocHash();
                    // Rows still without an ID are matched by hash alone, so every such row sharing
                    // a hash receives the same ID.
                    whereParam.setNullAttributes(new String[]{"SignedDocHashID"});
                    whereParam.setHash(signedDocHash.getHash());
                    updateMatching(changedEntity, whereParam, connection);

                    nextID++;
                }

                Logger.logSevere("Assigned IDs to " + selectedHashes.size() + " SignedDocHashes.");

                // Commit at the end of processing every chunk; the next query again finds the
                // hashes still without ID.
                connection.commit();
            }
        }

        Logger.logSevere("Finished ID assignment to SignedDocHash. "
                + "Next free ID and thus start value of database sequence SignedDocHashID shall be "
                + nextID);
    }

}
