package welroren.secsignerext;

import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * One inbox configuration per organisation. The getters throw when an orgId has more than one.
 * getInboxConfig creates a missing configuration instead of failing, while updateInboxConfig
 * requires one to exist already.
 */
public interface SmtpInboxConfigService {

    /**
     * Get the mail server inbox configuration
     * @param orgId the identifier of the organization to which the configuration is related
     * @return the inbox configuration for the passed orgId, or default config if none exists
     * @throws ServiceException if there are multiple inbox configurations for the passed orgId
     * @throws DaoException if the inbox configuration could not be read or stored
     */
    SmtpInboxTO getInboxConfig(@NotNull Long orgId) throws ServiceException, DaoException;

    /**
     * Get the mail server inbox configurations for all organizations
     * @return a list of all inbox configurations
     * @throws ServiceException if an organization has more than one inbox configuration
     * @throws DaoException if the inbox configurations could not be read
     */
    @NotNull
    List<SmtpInboxTO> getAllInboxConfigs() throws ServiceException, DaoException;

    /**
     * Store the default inbox configuration, as defined in the server's config, for an organization
     * and reset its inbox clients.
     * @param orgId the identifier of the organization for which the inbox configuration should be reset
     * @throws DaoException if the update of the inbox configuration in the database failed
     */
    void resetInboxConfig(@NotNull Long orgId) throws DaoException;

    /**
     * Update mail server inbox configuration
     * @param inboxSettings the updated configuration data
     * @param orgId the identifier of the organization to which the configuration is related
     * @throws ConfigParseException if the configuration values contain a parsing error
     * @throws SQLException if the configuration could not be updated in the database
     * @throws DaoException if the configuration could not be updated in the database
     * @throws ServiceException if the orgId cannot be matched to a valid inbox configuration ID
     */
    void updateInboxConfig(@NotNull SmtpInboxTO inboxSettings, @NotNull Long orgId)
            throws ConfigParseException, SQLException, DaoException, ServiceException;
}
