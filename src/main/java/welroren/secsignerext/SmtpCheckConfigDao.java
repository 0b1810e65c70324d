package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.SmtpCheckConfig;

/**
 * Data access to entity {@link SmtpCheckConfig}.
 */
public class SmtpCheckConfigDao extends BaseDao<SmtpCheckConfig> {

    public SmtpCheckConfigDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected SmtpCheckConfig newEntity() {
        return new SmtpCheckConfig();
    }

    /**
     * Returns the SMTP check configuration belonging to the provided organization id. There can be at most
     * exactly one SMTP check configuration for an organization.
     *
     * @param orgID      identifies the organization to which the SMTP check configuration belongs to
     * @param connection a {@link Connection} to the DB
     * @return the SMTP check configuration of the organization, which could be {@code null} if none is
     * stored
     */
    public @Nullable SmtpCheckConfig findByOrgId(@NotNull Long orgID, Connection connection)
            throws SQLException, ServiceException {
        Objects.requireNonNull(orgID, "Cannot get SmtpCheckConfig, orgId was null");

        Logger.logTrace("Get SmtpCheckConfig for orgId: " + orgID);

        SmtpCheckConfig condition = new SmtpCheckConfig();
        condition.setOrgId(orgID);

        // An organization may have at most one row. More is an error, and none gives null.
        List<SmtpCheckConfig> queryResults = findMatching(condition, connection);

        if (queryResults.size() > 1) {
            throw new ServiceException("Expected exactly one SmtpCheckConfig for orgId: " + orgID
                    + ", but found: " + queryResults.size());
        }

        return queryResults.isEmpty() ? null : queryResults.get(0);
    }

    /**
     * Returns all SMTP check configurations stored in the DB and makes sure there is at most exactly one
     * configuration per organization.
     *
     * @param connection a {@link Connection} to the DB
     *
     * @throws ServiceException should only occur if somehow there are multiple SMTP check configurations for the
     *                          same organization
     * @return at most one {@link SmtpCheckConfig} for every organization in the DB.
     */
    public List<SmtpCheckConfig> findAllUniquePerOrg(Connection connection)
            throws SQLException, ServiceException {
        Logger.logTrace("Get SmtpCheckConfigs for all Orgs");

        List<SmtpCheckConfig> configs = findAll(connection);

        if (configs.isEmpty()) {
            Logger.logSevere("Found no SmtpCheckConfigs in the database");

            return new ArrayList<SmtpCheckConfig>();
        }

        Set<Long> orgs = new HashSet<>();
        for (SmtpCheckConfig e : configs) {
            // add returns false for an orgId already seen, so a second configuration for the same
            // organization stops the whole call.
            if (!orgs.add(e.getOrgId())) {
                throw new ServiceException(
                        "Expected exactly one SmtpCheckConfig for orgId " + e.getOrgId());
            }
        }

        return configs;
    }

    /**
     * Creates a default SMTP check configuration for the given organization and inserts it into the DB.
     *
     * @param orgID      identifies the organization to which the configuration belongs to
     * @param connection a {@link Connection} to the DB
     * @return an {@link SmtpCheckConfig} with the given id
     */
    public @NotNull SmtpCheckConfig createForOrg(@NotNull Long orgID, Connection connection)
            throws DatabaseException, SQLException, ServiceException {
        // Defaults come from a fresh SmtpCheckConfigTo. orgID is not checked for null here.
        SmtpCheckConfigTo entity = new SmtpCheckConfigTo();
        SmtpCheckConfig sec = entity.toSmtpCheckConfig();
        sec.setOrgId(orgID);
        // The returned object is the one passed to insertEntity.
        insert(sec, connection);

        return sec;
    }

    /**
     * Returns a SmtpCheckConfig filled with the data stored in {@link ServerConfig} and the OIDC provider
     * from {@link RequestContext#findOidcProvider}.
     *
     * @param requestContext a consistent {@link RequestContext} to be used
     * @param connection     a {@link Connection} to the DB
     * @return a new {@link SmtpCheckConfig} filled with the data from the properties
     */
    public SmtpCheckConfig loadFromProperties(RequestContext requestContext, Connection connection) {
        Logger.logSevere("Read SmtpCheckConfig properties from file");

        ServerConfig secServer = requestContext.getServerConfig();

        SmtpCheckConfig c = new SmtpCheckConfig();
        // The OIDC provider is looked up only when an ID is configured; otherwise it stays unset.
        if (secServer.getSmtpCheckOidcProviderId() != null) {
            c.setOidcProvider(
                    requestContext.findOidcProvider(secServer.getSmtpCheckOidcProviderId(), connection));
        }
        c.setSendToPort(secServer.getSmtpCheckSendToPort());
        c.setSendToHost(secServer.getSmtpCheckSendToHost());
        c.setSendToSecurity(secServer.getSmtpCheckSendToSecurity());

        c.setReceivePort(secServer.getSmtpCheckReceivePort());
        c.setReceiveSecurity(secServer.getSmtpCheckReceiveSecurity());

        c.setCheckInterval(secServer.getSmtpCheckInterval());
        c.setSenderAddress(secServer.getSmtpCheckSenderAddress());
        c.setRecipientAddress(secServer.getSmtpCheckRecipientAddress());

        c.setReceiveHost(secServer.getSmtpCheckReceiveHost());

        c.setEnabled(secServer.isSmtpCheckEnabled());
        c.setSendToAuthUsername(secServer.getSmtpCheckSendToAuthUsername());
        c.setSendToAuthPassword(secServer.getSmtpCheckSendToAuthPassword());

        c.setReceiveUsername(secServer.getSmtpCheckReceiveUsername());

        c.setReceivePassword(secServer.getSmtpCheckReceivePassword());
        c.setAlertEnabled(secServer.isSmtpCheckAlertEnabled());

        c.setAlertRecipient(secServer.getSmtpCheckAlertRecipient());
        c.setAlertSender(secServer.getSmtpCheckAlertSender());
        c.setAlertOnRecovery(secServer.isSmtpCheckAlertOnRecovery());

        c.setMailSubject(secServer.getSmtpCheckMailSubject());
        c.setMailBody(secServer.getSmtpCheckMailBody());

        // The auth types are not read from the options; both always start at the class defaults.
        c.setSendToAuthType(SmtpCheckConfig.DEFAULT_SEND_TO_AUTH_TYPE);

        c.setReceiveAuthType(SmtpCheckConfig.DEFAULT_RECEIVE_AUTH_TYPE);

        return c;
    }

    /**
     * Updates the SmtpCheckConfig for the given organization on database level.
     *
     * @param smtpCheckConfig the new configuration data which is set for the organization of this
     *                        object
     * @param smtpAuthType    decides which credential columns are left out of the update
     * @param connection      a {@link Connection} to the DB
     * @return the database ID of the SmtpCheckConfig which was updated
     * @throws ServiceException if there is no stored configuration for the organization or the update
     *                          did not change exactly one entry
     */
    public Long update(@NotNull SmtpCheckConfig smtpCheckConfig,
                       @NotNull AuthType smtpAuthType, Connection connection) throws ServiceException, SQLException {

        Logger.logTrace("Update SmtpCheckConfig");

        Objects.requireNonNull(smtpCheckConfig, "SmtpCheckConfigBL.update: config must not be null");
        Objects.requireNonNull(smtpAuthType, "SmtpCheckConfigBL.update: smtpAuthType must not be null");
        Objects.requireNonNull(smtpCheckConfig.getOrgId(), "Cannot update SmtpCheckConfig for an orgId, "
                + "because orgId is null");

        // The stored row supplies the ID to update. Any ID on the passed object is not used for
        // matching.
        SmtpCheckConfig fromDb = findByOrgId(smtpCheckConfig.getOrgId(), connection);
        if (fromDb == null) {
            throw new ServiceException("Cannot update SmtpCheckConfig: config for orgId "
                    + smtpCheckConfig.getOrgId() + " not in database");
        }

        Long toUpdateId = fromDb.getId();
        Objects.requireNonNull(toUpdateId,
                "Cannot update SmtpCheckConfig, because toUpdateId is null");

        // Fill in defaults or reset unsupported fields depending on the organization.
        clearUnsupportedFields(smtpCheckConfig, connection);

        // By this point clearUnsupportedFields has already changed the passed object, even if the
        // update later fails.
        SmtpCheckConfig condition = new SmtpCheckConfig();
        condition.setId(toUpdateId);

        // Creation metadata is never overwritten by an update.
        List<String> columnsBlackList = new ArrayList<String>(
                Arrays.asList("dateCreated",
                        "createdBy"));

        // Exclude the credential columns of the given auth type from the update.
        switch (smtpAuthType) {
            // With this auth type the stored username and password columns stay as they are.
            case USERNAME_PASSWORD:
                columnsBlackList.add("sendtoAuthUsername");
                columnsBlackList.add("sendtoAuthPassword");
                break;
            // With OAuth the stored OIDC provider column stays as it is. Any other auth type
            // excludes only the creation columns.
            case OAUTH:
                columnsBlackList.add("sendToOidcIdProvId");
                break;
        }

        long updated;
        try {
            Logger.logSevere(
                    "Update SmtpCheckConfig in database for orgId: " + smtpCheckConfig.getOrgId());

            clearFields(smtpCheckConfig, columnsBlackList);
            updated = updateMatching(smtpCheckConfig, condition, connection);
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot update SmtpCheckConfig: " + e.getMessage(), e);
        }

        // The update goes by primary key, so any count other than 1 means the row vanished or the
        // key was not unique.
        if (updated != 1) {
            throw new ServiceException(
                    "Updated + " + updated + " SmtpCheckConfigs. Must be exactly 1!");
        }

        return toUpdateId;
    }

    /**
     * If the organization has the extended SMTP check, fills in default values for a missing send-to port
     * and check interval; otherwise resets the send-to port, receive port, receive security and send-to
     * security to null.
     *
     * @param connection a {@link Connection} to the DB
     */
    private final void clearUnsupportedFields(@NotNull SmtpCheckConfig smtpCheckConfig, Connection connection) {
        // Only organizations with the extended check keep ports and security settings. Missing
        // send-to port and interval get defaults there.
        if (requestContext.hasExtendedSmtpCheck(smtpCheckConfig.getOrgId(), connection)) {
            if (smtpCheckConfig.getSendToPort() == null) {
                smtpCheckConfig.setSendToPort(ServerConfig.DEFAULT_SMTP_CHECK_SEND_TO_PORT);
            }

            if (smtpCheckConfig.getCheckInterval() == null) {
                smtpCheckConfig.setCheckInterval(ServerConfig.DEFAULT_SMTP_CHECK_INTERVAL);
            }

        } else {
            // Without the extended check these fields are forced to null, whatever the caller
            // supplied.
            smtpCheckConfig.setSendToPort((Integer) null);
            smtpCheckConfig.setReceivePort((Integer) null);
            smtpCheckConfig.setReceiveSecurity((Integer) null);
            smtpCheckConfig.setSendToSecurity((Integer) null);
        }
    }
}
