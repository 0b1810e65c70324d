/*
 * Declares lookups that load a user id record, check that it belongs to an organisation, and build
 * readable text for a user id or a profile.
 */
package welroren.secsignerext;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.ProfileData;
import welroren.user.bo.UserId;

public interface UserIdService {

    UserId getUserForOrg(Long userId, @NotNull Long orgId) throws RestException;

    UserId findUserId(Long userId) throws RestException;

    /**
     * Loads a user with userID from the DB-Manager and handles errors apropriately.
     */
    UserId findUserIdForOrg(Long userId, @NotNull Long orgId, boolean throwIfNotFound) throws RestException;

    void verifyUserInOrg(UserId userId, @NotNull Long orgId) throws RestException;

    /**
     * Declares checked SQL and service exceptions besides RestException.
     */
    String describeUserId(Long userId) throws SQLException, RestException, ServiceException;

    String describeProfile(ProfileData p);
}
