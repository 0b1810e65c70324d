/*
 * Reads and writes three per-organisation mail configurations: the signing setup with its
 * recipient list, divert map, subject replacement map and signature and encryption conditions; the
 * signature check setup with its client list; and the mail admin setup held by an injected
 * service. Each load method copies the stored business objects into a transfer object and has that
 * object derive its auth type. Each save method converts the transfer object back and clears the
 * credential fields the chosen auth type does not use. It then stores the result, reloads it
 * through the matching load method to refresh the org context, marks that setting as changed and
 * publishes a notification through publishEvent.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.EmailEncrCon;
import welroren.secpki.bo.EmailSignCon;
import welroren.secpki.bo.MailAdminConfig;
import welroren.secpki.bo.SmtpCheckClient;
import welroren.secpki.bo.SmtpCheckConfig;
import welroren.secpki.bo.SmtpSignClients;
import welroren.secpki.bo.SmtpSignConfig;
import welroren.secpki.bo.SmtpSignDivertTo;
import welroren.secpki.bo.SmtpSignSubjRepl;

/**
 * Loads and saves the SMTP sign, SMTP signature check and mail admin configuration of an
 * organisation and publishes a notification after each update.
 * */
@ServiceComponent(type = ApplicationType.IDSERVER,
        scope = ServiceScope.REQUEST, async = false)
public class SmtpConfigServiceImpl implements SignUpConfigStore {

    /** Context passed to the BL and DAO classes; holds the per-org configuration. */
    @Injected private RequestContext transactionManager;

    /** Connection used for the database calls. */
    @Injected private Connection connection;

    /** Store handles BOs related to encryption conditions. */
    @Injected private EmailEncrConStore emailEncrConStore;

    /** Store handles BOs related to signature conditions. */
    @Injected private EmailSignConStore emailSignConStore;

    /** Service handles the MailAdminConfig BO.*/
    @Injected private MailAdminConfigService adminConfigService;

    /**
     * {@inheritDoc}
     *
     * <p>When an {@code SmtpSignConfig} is not found for {@code orgId}, a default config is
     *      created. The returned TO also holds the signature and encryption conditions.
     *
     * @throws NullPointerException     if {@code orgId} is {@code null}
     * */
    @Override
    public SmtpSignConfigTo loadSignUpUserSettings(@NotNull Long orgId)
            throws ServiceException, SQLException, DaoException, DatabaseException {
        Objects.requireNonNull(orgId, "Cannot get SMTP sign config. OrgId is null.");

        Logger.logTrace("Get Smtp Sign Configuration");
        // The four helpers are built fresh on each call from the request context, and every query
        // below is given the injected connection explicitly.
        SmtpSignConfigBL cfgBl = new SmtpSignConfigBL(transactionManager, null);
        SmtpSignClientsDao cBl = new SmtpSignClientsDao(transactionManager, null);
        SmtpSignDivertToBL dBl = new SmtpSignDivertToBL(transactionManager, null);
        SmtpSignSubjReplBL rBl = new SmtpSignSubjReplBL(transactionManager, null);

        SmtpSignConfig signCfg = cfgBl.getByOrgId(orgId, connection);
        // When no signing config is stored for the org, the object returned by createEmpty is
        // used, so the child lookups below have a config id to query by.
        if (signCfg == null) {
            signCfg = cfgBl.createEmpty(orgId, connection);
        }

        // The three child lists are keyed by the config id, not the org id, which is why the
        // config must be resolved first.
        List<SmtpSignDivertTo> divertBoList = dBl.getBySmtpSignConfigId(signCfg.getId(),
                connection);
        List<SmtpSignClients> boList = cBl.findByConfigId(signCfg.getId(), connection);
         List<SmtpSignSubjRepl> replBoList = rBl.getBySmtpSignConfigId(signCfg.getId(),
                connection);

         // Signature and encryption conditions are looked up by org id rather than config id and
         // may come back null; that case is handled further down.
         List<EmailSignCon> sigConBos = emailSignConStore.findSortedByOrgId(orgId);
         List<EmailEncrCon> encrConBos = emailEncrConStore.findSortedByOrgId(orgId);

        SmtpSignConfigTo resultTo = BaseTransferObject.copyFromBusinessObject(signCfg,
                new SmtpSignConfigTo());

        // Called on the copied TO, so it works from the values just taken over from the stored
        // config, before any of the lists are set.
        resultTo.resolveAuthType();

        // Only the client value of each recipient row is kept, in the order returned by
        // findByConfigId.
        resultTo.setRecipients(boList.stream()
                .map(SmtpSignClients::getClient)
                .collect(Collectors.toList()));

        // Each divert row becomes one map entry keyed by its original address. Because HashMap.put
        // overwrites, when two rows share an original address the later row wins: rows a->b then
        // a->c leave only a->c.
        resultTo.setMetadata(divertBoList.stream()
                .collect(HashMap::new,
                        (map , elem) -> map.put(elem.getOriginalAddress(), elem.getDivertAddress()),
                        HashMap::putAll));

        // Subject replacements are mapped the same way, from search text to replacement, with a
        // later duplicate search text replacing an earlier one.
        resultTo.setCustomFields(replBoList.stream()
                .collect(HashMap::new,
                        (map , elem) -> map.put(elem.getSearch(), elem.getReplacement()),
                        HashMap::putAll));

        // When the store returns null, setAttachments is not called and the TO keeps whatever it
        // held after the copy; null entries inside the list are dropped before each condition is
        // copied into a ConditionInput.
        if(sigConBos != null){
            resultTo.setAttachments(sigConBos.stream()
                    .filter(e -> Objects.nonNull(e))
                    .map(e -> BaseTransferObject.copyFromBusinessObject(e,
                            new ConditionInput()))
                    .collect(Collectors.toList()));
        }

        // Encryption conditions get the same null handling and are copied into EncrConditionInput
        // objects.
        if(encrConBos != null){
            resultTo.setLabels(encrConBos.stream()
                    .filter(e -> Objects.nonNull(e))
                    .map(e -> BaseTransferObject.copyFromBusinessObject(e,
                            new EncrConditionInput()))
                    .collect(Collectors.toList()));
        }

         return resultTo;
    }

    /**
     * {@inheritDoc}
     *
     * <p>Based on the value in {@link SmtpSignConfigTo#getAuthType()} some fields get
     *      set to {@code null}. Also updates the signature and encryption conditions.
     *
     * @param orgId
     * @param userId
     * @throws NullPointerException     if {@code orgId} is {@code null}
     * */
    @Override
    public void saveSignUpUserSettings(SmtpSignConfigTo settings, @NotNull Long orgId, @NotNull Long userId)
            throws ServiceException, SQLException, DatabaseException, DaoException {
        Objects.requireNonNull(orgId, "Cannot update SMTP sign config. OrgId is null.");
        Objects.requireNonNull(orgId, "Cannot update SMTP sign config. UserIdId is null.");

        Logger.logTrace("Update SmtpSign configuration");
        SmtpSignConfig signCfg = null;
        try{
            Logger.logTrace("Convert TO to SmtpSignConfig");
            // The TO is flattened to a map and parsed into a new BO; a parse failure is logged and
            // rethrown unchanged before anything is written.
            signCfg = BaseDao.parseBo(BaseTransferObject.toMap(settings), new SmtpSignConfig());
        } catch (ConfigParseException cpe){
            Logger.logError("Could not map updated data to SmtpSignConfig BO: " +
                    cpe.getMessage());
            throw cpe;
        }
        // The orgId argument replaces whatever org id the parsed map carried.
        signCfg.setOrgId(orgId);

        //differentiate between client-server authentication types
        AuthType aType = AuthType.fromCode(settings.getAuthType());
        // Username/password keeps both credentials but drops the OAuth id, OAuth drops username
        // and password, and no auth drops all three. Because switching on a null enum reference
        // throws NullPointerException, a null from fromCode stops the save here.
        switch (aType){
            case USERNAME_PASSWORD:
                // trimToNull turns a password made only of spaces into null instead of storing it.
                signCfg.setPassword(StringUtil.trimToNull(signCfg.getPassword()));
                signCfg.setOAuthId((Long) null);
                break;
            case OAUTH:
                signCfg.setUserName(null);
                signCfg.setPassword(null);
                break;
            case NO_AUTH:
                signCfg.setUserName(null);
                signCfg.setPassword(null);
                signCfg.setOAuthId((Long) null);
                break;
        }

        SmtpSignConfigBL cfgBl = new SmtpSignConfigBL(transactionManager, null);
        SmtpSignClientsDao cBl = new SmtpSignClientsDao(transactionManager, null);
        SmtpSignDivertToBL dBl = new SmtpSignDivertToBL(transactionManager, null);
        SmtpSignSubjReplBL rBl = new SmtpSignSubjReplBL(transactionManager, null);

        // The main config is stored first because the id it returns is the key under which the
        // recipient, divert and replacement rows are replaced next.
        Long toUpdateId = cfgBl.update(signCfg, aType, connection);

        // stream() is called directly on the recipient list, the metadata map and the custom field
        // map, so each must be non-null. Each recipient string becomes a new SmtpSignClients row,
        // and the config id is passed to replaceForConfig separately rather than set on the rows.
        cBl.replaceForConfig(settings.getRecipients().stream()
                .map(e -> {
                    SmtpSignClients bo = new SmtpSignClients();
                    bo.setClient(e);
                    return bo;
                })
                .collect(Collectors.toList()),
                toUpdateId, connection);

        // One divert row is built per map entry, with the key as original address and the value as
        // divert address; the row order follows the map's iteration order.
        dBl.replaceAll(settings.getMetadata().entrySet().stream()
                .map(e -> {SmtpSignDivertTo bo = new SmtpSignDivertTo();
                bo.setOriginalAddress(e.getKey());
                bo.setDivertAddress(e.getValue());
                return bo;
                })
                .collect(Collectors.toList()), toUpdateId, connection);

        rBl.replaceAll(settings.getCustomFields().entrySet().stream()
                    .map(e -> {SmtpSignSubjRepl bo = new SmtpSignSubjRepl();
                    bo.setSearch(e.getKey());
                    bo.setReplacement(e.getValue());
                    return bo;
                    })
                    .collect(Collectors.toList()), toUpdateId, connection);

        // Conditions are saved by org id together with the acting user id and are not tied to the
        // config id.
        emailSignConStore.updateConditions(settings.getAttachments(), orgId, userId);
        emailEncrConStore.updateConditions(settings.getLabels(), orgId, userId);

        //refresh the org context with the stored values
        transactionManager
                .getOrgContext(orgId)
                .setSmtpSignConfig(loadSignUpUserSettings(orgId));
        // The org context was just refreshed by reloading through loadSignUpUserSettings, so it
        // holds what the stores now return rather than the incoming TO. Only after that is the
        // change flagged and the notification published.
        transactionManager.markSmtpSignConfigChanged();

        publishEvent(orgId, new SmtpSignConfigNotification(transactionManager, connection));
    }

    /**
     * Loads the signature check config of an org, falling back to the object from createForOrg
     * when none is stored. The client value of each SmtpCheckClient row for that config is placed
     * in ignoredHeaders.
     */
    @Override
    public SmtpCheckConfigTo loadSignUpGroupSettings(@NotNull Long orgId)
            throws DatabaseException, ServiceException, SQLException {
        Objects.requireNonNull(orgId, "Cannot get SMTP sig verify config. OrgId is null.");

        Logger.logTrace("Get SmtpSigcheck configuration");
        SmtpCheckConfigDao cfgDao = new SmtpCheckConfigDao(transactionManager, null);
        SmtpCheckConfig cfgBo = cfgDao.findByOrgId(orgId, connection);
        if(cfgBo == null)
            cfgBo = cfgDao.createForOrg(orgId, connection);
        SmtpCheckClientDao clientDao = new SmtpCheckClientDao(transactionManager, null);
        List<SmtpCheckClient> boList = clientDao.findByConfigId(cfgBo.getId(),
                connection);

        Logger.logTrace("Convert SmtpCheckConfig and SmtpCheckClients to TO");
        SmtpCheckConfigTo resultTo = BaseTransferObject.copyFromBusinessObject(cfgBo,
                new SmtpCheckConfigTo());
        resultTo.resolveAuthType();
        resultTo.setIgnoredHeaders(boList.stream()
                .map(SmtpCheckClient::getClient)
                .collect(Collectors.toList()));

        return resultTo;
    }

    @Override
    public void saveSignUpGroupSettings(SmtpCheckConfigTo settings, @NotNull Long orgId)
            throws DatabaseException, ServiceException, SQLException {
        Objects.requireNonNull(orgId, "Cannot update SMTP sig verify config. OrgId is null.");

        Logger.logTrace("Update SmtpSigcheck configuration");
        SmtpCheckConfig cfgBo = null;
        try{
            Logger.logTrace("Convert TO to SmtpCheckConfig");
            // As in the signing save, a parse failure is logged and rethrown before any write.
            cfgBo = BaseDao.parseBo(BaseTransferObject.toMap(settings), new SmtpCheckConfig());
        } catch (ConfigParseException cpe){
            Logger.logError("Could not map updated data to SmtpCheckConfig BO: " +
                    cpe.getMessage());
            throw cpe;
        }
        cfgBo.setOrgId(orgId);

        //differentiate between client-server authentication types
        AuthType aType = AuthType.fromCode(settings.getAuthType());
        // Credential fields are cleared per auth type exactly as for the signing config.
        switch (aType){
            case USERNAME_PASSWORD:
                cfgBo.setPassword(StringUtil.trimToNull(cfgBo.getPassword()));
                cfgBo.setOAuthId((Long) null);
                break;
            case OAUTH:
                cfgBo.setUserName(null);
                cfgBo.setPassword(null);
                break;
            case NO_AUTH:
                cfgBo.setUserName(null);
                cfgBo.setPassword(null);
                cfgBo.setOAuthId((Long) null);
                break;
        }

        SmtpCheckConfigDao cfgDao = new SmtpCheckConfigDao(transactionManager, null);
        // The stored config id keys the client rows replaced below.
        Long toUpdateId = cfgDao.update(cfgBo, aType, connection);

        Logger.logTrace("Convert allowed clients from TO to SmtpCheckClient list");
        // Unlike the signing recipients, each check client row carries the config id itself as
        // well as having it passed to replaceForConfig.
        List<SmtpCheckClient> clientBoList = settings.getIgnoredHeaders().stream()
                .map(e -> {
                    SmtpCheckClient bo = new SmtpCheckClient();
                    bo.setConfigId(toUpdateId);
                    bo.setClient(e);
                    return bo;
                })
                .collect(Collectors.toList());
        SmtpCheckClientDao clientDao = new SmtpCheckClientDao(transactionManager, null);
        clientDao.replaceForConfig(clientBoList, toUpdateId, connection);

        //refresh the org context with the stored values
        transactionManager
                .getOrgContext(orgId)
                .setSmtpCheckConfig(loadSignUpGroupSettings(orgId));
        // The context was refreshed through loadSignUpGroupSettings just before, so the flag and
        // notification refer to the stored state.
        transactionManager.markSmtpCheckConfigChanged();

        publishEvent(orgId, new SmtpCheckConfigNotification(transactionManager, connection));
    }

    /** {@inheritDoc} */
    @Override
    public SmtpConfigTO loadSignUpExtSettings(@NotNull Long orgId) throws ServiceException {
        Objects.requireNonNull(orgId, "Cannot get SMTP admin config. OrgId is null.");

        Logger.logTrace("Get MailAdmin configuration");
        // The admin config comes from adminConfigService rather than a DAO, and updateAuthType is
        // applied to the copied TO.
        SmtpConfigTO resultTo = BaseTransferObject.copyFromBusinessObject(adminConfigService
                        .getMailAdminConfig(orgId),
                new SmtpConfigTO());
        resultTo.updateAuthType();

        return resultTo;
    }

    /** {@inheritDoc} */
    @Override
    public void saveSignUpExtSettings(SmtpConfigTO settings, @NotNull Long orgId)
            throws ServiceException {
        Objects.requireNonNull(orgId, "Cannot update SMTP admin config. OrgId is null.");

        Logger.logTrace("Update MailAdmin configuration");
        Logger.logTrace("Convert TO to MailAdminConfig");
        // Converted with toBusinessObject directly, without the map parse step of the other two
        // save methods, so no ConfigParseException is caught here.
        MailAdminConfig config = BaseTransferObject.toBusinessObject(settings,
                new MailAdminConfig());
        config.setOrgId(orgId);

        AuthType aType = AuthType.fromCode(settings.getAuthType());

        //differentiate between client-server authentication types
        switch (aType){
            // Credential fields are cleared per auth type as in the other two save methods.
            case USERNAME_PASSWORD:
                config.setPassword(StringUtil.trimToNull(config.getPassword()));
                config.setOAuthId((Long) null);
                break;
            case OAUTH:
                config.setUserName(null);
                config.setPassword(null);
                break;
            case NO_AUTH:
                config.setUserName(null);
                config.setPassword(null);
                config.setOAuthId((Long) null);
                break;
        }

        // The auth type is passed along with the config so the service receives the same choice
        // the fields were cleared for.
        adminConfigService.updateMailAdminConfig(config, aType);

        //refresh the org context with the stored values
        transactionManager
                .getOrgContext(orgId)
                .setMailAdminConfig(loadSignUpExtSettings(orgId));
        transactionManager.markMailAdminConfigChanged();

        // The admin change is published with a ConfigurationNotificationSource, while the other
        // saves use their own notification types.
        publishEvent(orgId, new ConfigurationNotificationSource(transactionManager, connection));
    }

    /**
     * Hands {@code source} to a {@link PeriodicNotificationJob} for the given org.<br>
     *
     * @param orgId         the org to inform
     * @param source    the object to update
     * */
    private final void publishEvent(Long orgId, NotificationSource source){
        // Each call creates a new PeriodicNotificationJob and runs a manual check for this one org
        // with a one-element source list.
        new PeriodicNotificationJob(transactionManager).runManualCheck(orgId,
                Collections.singletonList(source), connection);
    }
}
