/*
 * Declares three load and save pairs of sign-up settings, each keyed by org id and each pair
 * sharing one transfer-object type; it holds no state and declares no order between calls.
 */
package welroren.secsignerext;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public interface SignUpConfigStore {

    SmtpSignConfigTo loadSignUpUserSettings(@NotNull Long orgId) throws RestException, ServiceException, SQLException, DaoException, DatabaseException;

    /**
     * Unlike the other saves, this one also takes a user id besides the org id.
     */
    void saveSignUpUserSettings(SmtpSignConfigTo smtpSignConfigTo, @NotNull Long orgId, @NotNull Long userId) throws DatabaseException, ServiceException, SQLException, DaoException;

    SmtpCheckConfigTo loadSignUpGroupSettings(@NotNull Long orgId) throws ServiceException, SQLException, DatabaseException;

    void saveSignUpGroupSettings(SmtpCheckConfigTo smtpCheckConfigTo, @NotNull Long orgId) throws DatabaseException, ServiceException, SQLException;

    /**
     * Declares only ServiceException, while the other loads also list SQL and database exceptions.
     */
    SmtpConfigTO loadSignUpExtSettings(@NotNull Long orgId) throws ServiceException;

    void saveSignUpExtSettings(SmtpConfigTO smtpConfigTO, @NotNull Long orgId) throws ServiceException;
    
}
