/*
 * Keeps the list of clients allowed to use an org's mail inbox, stored as SmtpInboxClient rows
 * keyed by inbox config id in an injected repository. Reads go through findInboxClients, which
 * turns a repository failure into an empty list. Both write paths delete every row of the config
 * id and then save the new list. The reset list comes from the server config through
 * loadDefaultInboxClients, with a fixed two-entry fallback when the server config holds none.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.SmtpInboxClient;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)

public class SmtpInboxClientServiceImpl implements SmtpInboxClientService {

    @Injected
    private SmtpInboxClientRepository inboxClientDao;

    @Injected
    private RequestContext configProvider;


    /**
     * Get the stored clients of a mail inbox configuration
     * @return the clients of the passed inboxConfigId, or an empty list if they could not be read
     */
    @NotNull
    public List<SmtpInboxClient> findInboxClients(@NotNull Long inboxConfigId) {
        Objects.requireNonNull(inboxConfigId, "Cannot get SmtpInboxClients: inboxConfigId is null");
        
        // A probe object with only the config id set serves as the match template, so every row of
        // that config is returned.
        SmtpInboxClient query = new SmtpInboxClient();
        query.setConfigId(inboxConfigId);

        try {
            return inboxClientDao.findMatching(query);
        } catch (DaoException daoExc) {
            // A read failure is logged and answered with an empty list, so callers cannot tell a
            // failure apart from a config that has no clients.
            Logger.logStackTrace(daoExc);
            return new ArrayList<>();
        }
    }

    /* (non-Javadoc)
     * @see welroren.secsignerext.SmtpInboxClientService#getInboxClients(java.lang.Long)
     */
    @Override
    @NotNull
    public List<String> getInboxClients(@NotNull Long inboxConfigId) {
        return findInboxClients(inboxConfigId).stream()
                .map(SmtpInboxClient::getClient)
                .collect(Collectors.toList());
    }

    /* (non-Javadoc)
     * @see welroren.secsignerext.SmtpInboxClientService#resetInboxClients(java.lang.Long)
     */
    @Override
    public void resetInboxClients(@NotNull Long inboxConfigId) throws DaoException {
        Objects.requireNonNull(inboxConfigId);

        // The clients come from the server config. They replace the existing rows of the
        // configuration.
        final List<SmtpInboxClient> defaultClients = loadDefaultInboxClients();

        // Each default client gets the target config id before it is saved, because
        // loadDefaultInboxClients leaves it unset.
        defaultClients.forEach((final SmtpInboxClient client) -> client.setConfigId(inboxConfigId));

        SmtpInboxClient toBeDeleted = new SmtpInboxClient();
        toBeDeleted.setConfigId(inboxConfigId);
        // The delete runs before the save so that the stored rows end up as exactly the default
        // list.
        inboxClientDao.deleteMatching(toBeDeleted);
        inboxClientDao.saveAll(defaultClients);
    }

    private final List<SmtpInboxClient> loadDefaultInboxClients() {
        final ServerConfig cfg = configProvider.getServerConfig();

        final List<SmtpInboxClient> defaultClients = new ArrayList<>();
        String host;
        int counter = 0;
        boolean more = true;


        // Reads server config entries at indexes 0, 1, 2 and so on until the first null. With
        // clients at 0 and 1 and none at 2, two clients are added and the loop stops; an entry at
        // index 3 after such a gap is never read.
        while (more) {
            host = cfg.getInboxClient(counter);
            if (host != null) {
                SmtpInboxClient newClient = new SmtpInboxClient();
                newClient.setClient(host);
                defaultClients.add(newClient);
            } else {
                more = false;
            }
            counter++;		// increment always, even if we don't add a host
        }
        // When index 0 already yields null, the two fixed client strings below are used as the
        // default list.
        if (defaultClients.isEmpty()) {
            SmtpInboxClient lh = new SmtpInboxClient();
            lh.setClient("localhost");
            defaultClients.add(lh);
            SmtpInboxClient llh = new SmtpInboxClient();
            llh.setClient("fe80:0:0:0:0:0:0:1");
            defaultClients.add(llh);
        }

        return defaultClients;
    }

    /* (non-Javadoc)
     * @see welroren.secsignerext.SmtpInboxClientService#updateInboxClients(java.util.List, java.lang.Long)
     */
    @Override
    public void updateInboxClients(@NotNull List<String> inboxClients, @NotNull Long inboxConfigId) throws DaoException, ServiceException {
        Objects.requireNonNull(inboxClients);
        Objects.requireNonNull(inboxConfigId, "Cannot update SmtpInboxClients: inboxConfigId is null");

        Logger.logTrace("Convert allowed clients from TO to SmtpInboxClient list");
        final List<SmtpInboxClient> inboxClientList = inboxClients.stream()
                .map(client -> {
                    final SmtpInboxClient entity = new SmtpInboxClient();
                    entity.setConfigId(inboxConfigId);
                    entity.setClient(client);
                    return entity;
                })
                .collect(Collectors.toList());

        // Every client must belong to inboxConfigId before the existing records are replaced.
        if (inboxClientList.stream().anyMatch((final SmtpInboxClient entity) -> !inboxConfigId.equals(entity.getConfigId()))) {
            // Thrown before anything is deleted, so a rejected update leaves the stored clients
            // untouched.
            throw new ServiceException("Cannot update SmtpInboxClient, found at least one object "
                    + "without valid inboxConfigId");
        }

        SmtpInboxClient toBeDeleted = new SmtpInboxClient();
        toBeDeleted.setConfigId(inboxConfigId);

        // Deleting first means the stored rows become exactly the passed list, including an empty
        // list that removes every client.
        inboxClientDao.deleteMatching(toBeDeleted);
        inboxClientDao.saveAll(inboxClientList);
    }
}
