package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.user.bo.UserStatus;

/**
 * Tells whether the activation of a user id that waited for a second person's confirmation
 * (four-eyes principle) has been confirmed: its current status names the confirming user.
 */
public final class UserConfirmationCheck {

    private UserConfirmationCheck() {
    }

    /**
     * @param userIdId the user id whose activation waited for confirmation
     * @return whether its current status is confirmed by someone
     * @throws RestException if the status cannot be read
     */
    public static boolean isUserConfirmed(Long userIdId, Connection connection) throws RestException {
        try {
            final UserStatus status = DaoFactory.getDao(UserStatusService.class).getUserStatus(connection, userIdId);
            return status != null && status.getConfirmedBy() != null;
        } catch (final SQLException e) {
            throw new RestException("Cannot read the status of user id " + userIdId + ": " + e.getMessage(), e);
        }
    }
}
