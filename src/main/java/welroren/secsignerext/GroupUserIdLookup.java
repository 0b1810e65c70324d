package welroren.secsignerext;

import java.sql.SQLException;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Interface for getting all userIds of a group with the given name
 */
public interface GroupUserIdLookup {

    /**
     * This method returns all user ids from the group with the given name.
     *
     * @param groupName Name of the group
     * @return Set of ids of users who belong to the given user group
     * @throws ServiceException if the query fails
     * @throws SQLException if SQL query fails
     * @throws RestException if the given group name was not found in database
     */
    @NotNull
    Set<Long> getUserIdsByGroupName(String groupName) throws ServiceException, SQLException, RestException;
}
