package welroren.secsignerext;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Reads and replaces the clients allowed to use one mail inbox configuration. In the
 * implementation, an update replaces the whole list instead of merging into it.
 */
public interface SmtpInboxClientService {

    /**
     * Get a list of clients that are allowed to use the mail inbox, identified by {@code inboxConfigId}
     * @param inboxConfigId the identifier of the mail inbox configuration by which clients are queried
     * @return a list of clients allowed to use the configured mail inbox
     */
    @NotNull
    List<String> getInboxClients(@NotNull Long inboxConfigId);

    /**
     * Update the list of clients previously allowed to use the specified mail inbox.
     * @param inboxClients a list of hostnames, IP addresses, or special addresses like 'localhost'
     * @param inboxConfigId the identifier of the mail inbox configuration to which the clients will now be allowed access
     * @throws DaoException if the update failed
     * @throws ServiceException if a client is not linked to {@code inboxConfigId}
     */
    void updateInboxClients(@NotNull List<String> inboxClients, @NotNull Long inboxConfigId) throws DaoException, ServiceException;

    /**
     * Store the default inbox clients, as defined in the server's config, for the given mail inbox configuration.
     * @param inboxConfigId the identifier of the mail inbox configuration whose clients should be reset
     * @throws DaoException if the update of the inbox clients in the database failed
     */
    void resetInboxClients(@NotNull Long inboxConfigId) throws DaoException;
}
