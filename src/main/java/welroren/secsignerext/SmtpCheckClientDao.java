package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.SmtpCheckClient;

/**
 * Data access to entity {@link SmtpCheckClient}.
 */
public class SmtpCheckClientDao extends BaseDao<SmtpCheckClient> {


    public SmtpCheckClientDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected SmtpCheckClient newEntity() {
        return new SmtpCheckClient();
    }

    /**
     * Returns a list of all SMTPCheckClients belonging to the Given SMTP check configuration id.
     *
     * @param smtpCheckConfigId identifies the SMTP check configuration to search for
     * @param connection        a {@link Connection} to the DB
     * @return a List containing all SmtpCheckClients for the given smtpCheckConfigId. List is empty if none is
     * present or the query failed.
     */
    public List<SmtpCheckClient> findByConfigId(@NotNull Long smtpCheckConfigId,
                                                Connection connection) {
        Objects.requireNonNull(smtpCheckConfigId,
                "Cannot get SmtpCheckClients, smtpCheckConfigId was null");

        Logger.logTrace("Get SmtpCheckClients for smtpCheckConfigId: " + smtpCheckConfigId);

        SmtpCheckClient condition = new SmtpCheckClient();

        condition.setSmtpCheckConfigId(smtpCheckConfigId);

        // An SQLException is logged and turned into an empty list, so the caller cannot tell a
        // failed query from a configuration without clients.
        try {
            return findMatching(condition, connection);

        } catch (SQLException e) {
            Logger.logStackTrace(e);
            Logger.logSevere(
                    "Found no SmtpCheckClients for smtpCheckConfigId: " + smtpCheckConfigId);
            return new ArrayList<SmtpCheckClient>();
        }
    }

    /**
     * Returns a list of {@link SmtpCheckClient} objects which are generated from the entries of
     * {@link ServerConfig#getSmtpCheckClient}, read with indexes starting at 0 until the first
     * {@code null} entry. The entries can be IPv4 addresses and/or IPv6 addresses and/or host names.
     * <br>
     * If there are no entries, a default list is returned with the entries localhost and
     * fe80:0:0:0:0:0:0:1
     *
     * @return a list of elements of type {@link SmtpCheckClient}, never {@code null} or empty.
     */
    public List<SmtpCheckClient> loadFromProperties() {
        Logger.logSevere("Get SmtpCheckClients from properties file");
        ServerConfig secServer = requestContext.getServerConfig();

        List<SmtpCheckClient> smtpCheckClients = new ArrayList<>();
        int i = 0;
        boolean keepCounting = true;
        // Reads indexes 0, 1, 2 and stops at the first null. For example, with entries at 0, 1 and
        // 3 only the first two are read.
        while (keepCounting) {
            final String property = secServer.getSmtpCheckClient(i);
            if (property != null) {
                SmtpCheckClient client = new SmtpCheckClient();
                client.setHost(property);
                smtpCheckClients.add(client);
            } else {
                keepCounting = false;
            }
            i++;
        }

        // The fallback covers only the case of no entries at all. It holds localhost and an IPv6
        // link-local address.
        if (smtpCheckClients.isEmpty()) {
            SmtpCheckClient client = new SmtpCheckClient();
            client.setHost("localhost");
            smtpCheckClients.add(client);

            SmtpCheckClient clientv6 = new SmtpCheckClient();
            clientv6.setHost("fe80:0:0:0:0:0:0:1");
            smtpCheckClients.add(clientv6);
        }

        return smtpCheckClients;
    }

    /**
     * Updates the DB by first removing all SmtpCheckClients for the given smtpCheckConfigId and then inserting
     * the provided smtpCheckClients as new entities.
     *
     * @param smtpCheckClients  the data to be inserted in the DB
     * @param smtpCheckConfigId must be the same for all objects in the given smtpCheckClients list
     * @param connection        a {@link Connection} to the DB
     * @throws ServiceException if some object has another smtpCheckConfigId or a problem happens while
     *                          accessing the DB
     */
    public void replaceForConfig(List<SmtpCheckClient> smtpCheckClients,
                                 @NotNull Long smtpCheckConfigId, Connection connection) throws ServiceException, SQLException, DatabaseException {

        Logger.logTrace("Update SmtpCheckClient");

        Objects.requireNonNull(smtpCheckConfigId,
                "Cannot update SmtpCheckClient. Given smtpCheckConfigId is null");

        // Validation runs before the delete, so a mismatch leaves the stored clients untouched. A
        // client whose config ID is null also counts as a mismatch.
        if (smtpCheckClients.stream()
                .anyMatch(e -> !smtpCheckConfigId.equals(e.getSmtpCheckConfigId()))) {
            throw new ServiceException(
                    "Cannot update SmtpCheckClients, found at least one object without valid smtpCheckConfigId");
        }

        SmtpCheckClient condition = new SmtpCheckClient();
        condition.setSmtpCheckConfigId(smtpCheckConfigId);

        Logger.logSevere("Delete SmtpCheckClients for smtpCheckConfigId: " + smtpCheckConfigId);

        // An empty list removes all clients of the configuration and inserts none.
        delete(condition, connection);

        Logger.logSevere("Insert SmtpCheckClients for smtpCheckConfigId: " + smtpCheckConfigId);

        saveAll(smtpCheckClients, connection);
    }
}
