package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.SmtpSignClients;

/**
 * Data access to entity {@link SmtpSignClients}.
 */
public class SmtpSignClientsDao extends BaseDao<SmtpSignClients> {

    public SmtpSignClientsDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected SmtpSignClients newEntity() {
        return new SmtpSignClients();
    }

    /**
     * Find all SmtpSignClient's for the given smtpSignConfigId.
     *
     * @param smtpSignConfigId identifies the SMTP sign configuration to search for
     * @param connection       a {@link Connection} to the DB
     * @return the Client Entries from the database for this configuration
     * @throws NullPointerException if smtpSignConfigId is null
     * @throws IllegalStateException if the query failed
     */
    public List<SmtpSignClients> findByConfigId(@NotNull Long smtpSignConfigId, Connection connection) {
        Logger.logTrace("Get SmtpSignClients from database");

        Objects.requireNonNull(smtpSignConfigId,
                "Cannot get SmtpSignClient: smtpSignConfigId is null");

        SmtpSignClients whereParam = new SmtpSignClients();
        whereParam.setSmtpSignConfigId(smtpSignConfigId);

        // An SQLException is logged and rethrown, so a failed query is not taken for a
        // configuration without clients.
        try {
            return findMatching(whereParam, connection);

        } catch (SQLException e) {
            Logger.logStackTrace(e);
            throw new IllegalStateException("Could not read SmtpSignClients from database", e);
        }
    }

    /**
     * Returns a list of {@link SmtpSignClients} objects which are generated from the entries of
     * {@link ServerConfig#getSmtpSignClient}, read with indexes starting at 0 until the first
     * {@code null} entry. The entries can be IPv4 addresses and/or IPv6 addresses and/or host names.
     * <br> If there are no entries, a default list is returned with the entries localhost and
     * fe80:0:0:0:0:0:0:1
     *
     * @return a list of elements of type {@link SmtpSignClients}, never {@code null} or empty.
     */
    public List<SmtpSignClients> loadFromProperties() {
        Logger.logSevere("Read SmtpSignClients from properties file");

        List<SmtpSignClients> smtpSignClients = new ArrayList<>();
        ServerConfig secServer = requestContext.getServerConfig();
        int i = 0;
        boolean keepCounting = true;
        // Reads indexes 0, 1, 2 and stops at the first null. With entries at 0, 1 and 3, only the
        // first two become clients.
        while (keepCounting) {
            final String property = secServer.getSmtpSignClient(i);
            if (property != null) {
                SmtpSignClients client = new SmtpSignClients();
                client.setHost(property);
                smtpSignClients.add(client);
            } else {
                keepCounting = false;
            }
            i++;
        }

        // The fallback covers only the case of no entries. It holds localhost and an IPv6
        // link-local address.
        if (smtpSignClients.isEmpty()) {
            SmtpSignClients client = new SmtpSignClients();
            client.setHost("localhost");
            smtpSignClients.add(client);

            SmtpSignClients clientv6 = new SmtpSignClients();
            clientv6.setHost("fe80:0:0:0:0:0:0:1");
            smtpSignClients.add(clientv6);
        }
        return smtpSignClients;
    }

    /**
     * Updates the SmtpSignClients database table by first removing all objects for the given smtpSignConfigId
     * and then inserting all elements of smtpSignClients as new objects into the database where the
     * smtpSignConfigId is set accordingly.
     *
     * @param smtpSignClients  the data which is inserted into the database
     * @param smtpSignConfigId defines for which SmtpSignClients entries are to be updated
     * @param connection       a {@link Connection} to the DB
     * @throws ServiceException if an object has another smtpSignConfigId or the database access fails
     */
    public void replaceForConfig(List<SmtpSignClients> smtpSignClients, @NotNull Long smtpSignConfigId,
                                 Connection connection) throws ServiceException, SQLException, DatabaseException {
        Logger.logTrace("Update SmtpSignClients");

        Objects.requireNonNull(smtpSignConfigId,
                "Cannot remove and add SmtpSignClients: smtpSignConfigId is null");

        // Set the smtpSignConfigId for all objects in smtpSignClients, if they have none
        for (SmtpSignClients client : smtpSignClients) {
            // Clients without a config ID get it filled in on the caller's objects. If the loop
            // throws, earlier clients stay changed, but nothing has been deleted yet.
            if (client.getSmtpSignConfigId() == null) {
                client.setSmtpSignConfigId(smtpSignConfigId);
            } else if (!smtpSignConfigId.equals(client.getSmtpSignConfigId())) {
                throw new ServiceException(
                        "Could not add SmtpSignClient, expected smtpSignConfigId: " + smtpSignConfigId
                                + ", but objects smtpSignConfigId is: " + client.getSmtpSignConfigId());
            }
        }

        // Delete all SmtpSignClients for the given smtpSignConfigId
        SmtpSignClients condition = new SmtpSignClients();
        condition.setSmtpSignConfigId(smtpSignConfigId);

        // An empty list removes all clients of the configuration and inserts none.
        delete(condition, connection);

        // Add the new SmtpSignClients to the database
        saveAll(smtpSignClients, connection);
    }
}
