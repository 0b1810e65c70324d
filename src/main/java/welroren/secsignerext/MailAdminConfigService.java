/*
 * Keeps one mail administration configuration per organisation in the database and reconciles it
 * with values from the server configuration. Each setting has a live column and a matching Prop
 * column that holds the value last taken from the properties. getMailAdminConfigFromProperties
 * fills only the Prop side. createOrUpdateFromProperties either inserts that config with both
 * sides equal, or goes setting by setting and copies a changed property value into both columns
 * unless the live value was edited via the dashboard. updateMailAdminConfig writes dashboard edits
 * and clears credentials the chosen AuthType does not use; both update paths match rows by org id
 * and only log when the count is not exactly one.
 */
package welroren.secsignerext;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mail.SmtpHostPort;
import welroren.secpki.bo.MailAdminConfig;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = true)
public class MailAdminConfigService {

    /**
     * DAO for MailAdminConfig rows; lookups and updates here pass a pattern object holding only
     * the org id.
     */
    @Injected
    private MailAdminConfigDao mailAdminConfigDao;

    /**
     * Supplies the server configuration that getMailAdminConfigFromProperties reads from.
     */
    @Injected
    private SessionProvider sessionProvider;

    /**
     * Returns the first stored config whose org id matches, found by a pattern object with only
     * the org id set; a DaoException becomes ServiceException.
     */
    public MailAdminConfig getMailAdminConfig(@NotNull Long orgId) throws ServiceException {
        Objects.requireNonNull(orgId, "MailAdminConfigService.getMailAdminConfigFromDb: orgId must not be null");

        final MailAdminConfig mailAdminConfig = new MailAdminConfig();
        mailAdminConfig.setOrgId(orgId);

        try {
            return mailAdminConfigDao.findFirstMatching(mailAdminConfig);
        } catch (DaoException e) {
            throw new ServiceException("Error while trying to get MailAdminConfig from database", e);
        }
    }

    @NotNull
    public List<MailAdminConfig> getAllMailAdminConfigs() throws ServiceException {
        try {
            return mailAdminConfigDao.findAll();
        } catch (DaoException e) {
            throw new ServiceException("Error while trying to get all MailAdminConfigs", e);
        }
    }

    /**
     * Builds an unsaved config holding the org id and property-side values only; the live fields
     * stay unset until copyPropValuesToValues or an update fills them.
     */
    public MailAdminConfig getMailAdminConfigFromProperties(@NotNull Long orgId) {
        Objects.requireNonNull(orgId, "MailAdminConfigService.getMailAdminConfigFromProperties: orgId must not be null");

        final MailAdminConfig config = new MailAdminConfig();
        config.setOrgId(orgId);
        config.setToAddressProp(sessionProvider.getConfig().getAdminEmail());
        config.setFromAddressProp(sessionProvider.getConfig().getInfoSender());
        config.setReplyToAddressProp(sessionProvider.getConfig().getInfoReplyTo());

        // Without an SMTP host/port every SMTP field becomes null, except the TLS flag, which
        // falls back to false.
        final SmtpHostPort smtpHostPortOrDefault = sessionProvider.getConfig().getSmtpHostPort();
        config.setProviderProp(smtpHostPortOrDefault != null ? smtpHostPortOrDefault.getHostName() : null);
        config.setPrvAuthUserProp(smtpHostPortOrDefault != null ? smtpHostPortOrDefault.getAuthUserName() : null);
        config.setPrvPortProp(smtpHostPortOrDefault != null ? smtpHostPortOrDefault.getPort() : null);
        config.setPrvAuthPwdProp(smtpHostPortOrDefault != null ? smtpHostPortOrDefault.getAuthPassword() : null);
        config.setPrvTlsProp(smtpHostPortOrDefault != null ? smtpHostPortOrDefault.isTls() : false);
        config.setPrvStartTlsProp(smtpHostPortOrDefault != null ? smtpHostPortOrDefault.isStartTlsToBeUsed() : null);
        config.setPrvPlaintextProp(smtpHostPortOrDefault != null ? smtpHostPortOrDefault.isSendPlainTextOnly() : null);
        config.setStartSendMailProp(sessionProvider.getConfig().isStartSendMail());
        config.setSendErrorMailProp(sessionProvider.getConfig().isSendErrorMail());
        config.setMinIntervalProp(sessionProvider.getConfig().getMinInterval());
        config.setOcspErrIntvProp(sessionProvider.getConfig().getOcspErrorInterval());
        config.setSendToTimeoutProp(sessionProvider.getConfig().getSendToTimeout());

        return config;
    }

    /**
     * Reconciles the stored config with property values. With no existing config, propConfig
     * itself gets its live fields copied from its Prop fields and is saved, so the caller's object
     * is changed. Otherwise each setting goes through checkAndUpdateProperty, whose callback
     * writes the accepted value into both the live and the Prop field of valuesToUpdate, and a
     * single updateMatching by org id applies all accepted changes together.
     */
    public void createOrUpdateFromProperties(@Nullable MailAdminConfig existingConfig, @NotNull MailAdminConfig propConfig) throws ServiceException {
        Objects.requireNonNull(propConfig, "Cannot update with values from properties. MailAdminConfig propConfig is null");

        // config does not exist in db - insert it with values from properties
        if (existingConfig == null) {
            Objects.requireNonNull(propConfig.getOrgId(), "Cannot insert MailAdminConfig. OrgId is null");
            copyPropValuesToValues(propConfig);
            try {
                mailAdminConfigDao.save(propConfig);
            } catch (DaoException e) {
                throw new ServiceException("Error while trying to create MailAdminConfig", e);
            }
            return;
        }

        // Starts empty and collects only the settings whose property change is accepted; the other
        // settings stay unset on this object.
        final MailAdminConfig valuesToUpdate = new MailAdminConfig();

        // Each call passes the live database value, the Prop value stored beside it and the new
        // property value, in that order, plus the callback that records an accepted value.
        checkAndUpdateProperty("toAddress", existingConfig.getToAddress(), existingConfig.getToAddressProp(),
                propConfig.getToAddressProp(), o -> {
                    valuesToUpdate.setToAddress((String) o);
                    valuesToUpdate.setToAddressProp((String) o);

                    if (o == null) {
                        valuesToUpdate.setNullAttributes("toaddress", "toaddressprop");
                    }
                });

        checkAndUpdateProperty("fromAddress", existingConfig.getFromAddress(), existingConfig.getFromAddressProp(),
                propConfig.getFromAddressProp(), o -> {
                    valuesToUpdate.setFromAddress((String) o);
                    valuesToUpdate.setFromAddressProp((String) o);

                    if (o == null) {
                        valuesToUpdate.setNullAttributes("fromaddress", "fromaddressprop");
                    }
                });

        checkAndUpdateProperty("replyToAddress", existingConfig.getReplyToAddress(), existingConfig.getReplyToAddressProp(),
                propConfig.getReplyToAddressProp(), o -> {
                    valuesToUpdate.setReplyToAddress((String) o);
                    valuesToUpdate.setReplyToAddressProp((String) o);

                    if (o == null) {
                        valuesToUpdate.setNullAttributes("replytoaddress", "replytoaddressprop");
                    }
                });

        checkAndUpdateProperty("provider", existingConfig.getProvider(), existingConfig.getProviderProp(),
                propConfig.getProviderProp(), o -> {
                    valuesToUpdate.setProvider((String) o);
                    valuesToUpdate.setProviderProp((String) o);

                    if (o == null) {
                        valuesToUpdate.setNullAttributes("provider", "providerprop");
                    }
                });

        checkAndUpdateProperty("prvPort", existingConfig.getPrvPort(), existingConfig.getPrvPortProp(),
                propConfig.getPrvPortProp(), o -> {
                    valuesToUpdate.setPrvPort((Integer) o);
                    valuesToUpdate.setPrvPortProp((Integer) o);

                    if (o == null) {
                        valuesToUpdate.setNullAttributes("prvport", "prvportprop");
                    }
                });

        checkAndUpdateProperty("prvAuthUser", existingConfig.getPrvAuthUser(), existingConfig.getPrvAuthUserProp(),
                propConfig.getPrvAuthUserProp(), o -> {
                    valuesToUpdate.setPrvAuthUser((String) o);
                    valuesToUpdate.setPrvAuthUserProp((String) o);

                    if (o == null) {
                        valuesToUpdate.setNullAttributes("prvauthuser", "prvauthuserprop");
                    }
                });

        checkAndUpdateProperty("prvAuthPwd", existingConfig.getPrvAuthPwd(), existingConfig.getPrvAuthPwdProp(),
                propConfig.getPrvAuthPwdProp(), o -> {
                    valuesToUpdate.setPrvAuthPwd((String) o);
                    valuesToUpdate.setPrvAuthPwdProp((String) o);

                    if (o == null) {
                        valuesToUpdate.setNullAttributes("prvauthpwd", "prvauthpwdprop");
                    }
                });

        // This callback lists no null columns; when propConfig comes from
        // getMailAdminConfigFromProperties the value is never null, because that method falls back
        // to false.
        checkAndUpdateProperty("prvTls", existingConfig.getPrvTls(), existingConfig.getPrvTlsProp(),
                propConfig.getPrvTlsProp(), o -> {
                    valuesToUpdate.setPrvTls((Boolean) o);
                    valuesToUpdate.setPrvTlsProp((Boolean) o);
                });

        checkAndUpdateProperty("prvStartTls", existingConfig.getPrvStartTls(), existingConfig.getPrvStartTlsProp(),
                propConfig.getPrvStartTlsProp(), o -> {
                    valuesToUpdate.setPrvStartTls((Boolean) o);
                    valuesToUpdate.setPrvStartTlsProp((Boolean) o);

                    // When the new start-TLS value is null, both columns are also listed in
                    // setNullAttributes so the update clears them.
                    if (o == null) {
                        valuesToUpdate.setNullAttributes("prvstarttls", "prvstarttlsprop");
                    }
                });

        checkAndUpdateProperty("prvPlaintext", existingConfig.getPrvPlaintext(), existingConfig.getPrvPlaintextProp(),
                propConfig.getPrvPlaintextProp(), o -> {
                    valuesToUpdate.setPrvPlaintext((Boolean) o);
                    valuesToUpdate.setPrvPlaintextProp((Boolean) o);

                    if (o == null) {
                        valuesToUpdate.setNullAttributes("prvplaintext", "prvplaintextprop");
                    }
                });

        // A null property value is stored as false in both columns rather than cleared, so this
        // flag and sendErrorMail below never become null through this path.
        checkAndUpdateProperty("startSendMail", existingConfig.getStartSendMail(), existingConfig.getStartSendMailProp(),
                propConfig.getStartSendMailProp(), o -> {
                    final Boolean startSendMail = o != null ? (Boolean) o : false;
                    valuesToUpdate.setStartSendMail(startSendMail);
                    valuesToUpdate.setStartSendMailProp(startSendMail);
                });
        checkAndUpdateProperty("sendErrorMail", existingConfig.getSendErrorMail(), existingConfig.getSendErrorMailProp(),
                propConfig.getSendErrorMailProp(), o -> {
                    final Boolean sendErrorMail = o != null ? (Boolean) o : false;
                    valuesToUpdate.setSendErrorMail(sendErrorMail);
                    valuesToUpdate.setSendErrorMailProp(sendErrorMail);
                });
        checkAndUpdateProperty("minInterval", existingConfig.getMinInterval(), existingConfig.getMinIntervalProp(),
                propConfig.getMinIntervalProp(), o -> {
                    valuesToUpdate.setMinInterval((Integer) o);
                    valuesToUpdate.setMinIntervalProp((Integer) o);

                    if (o == null) {
                        valuesToUpdate.setNullAttributes("mininterval", "minintervalprop");
                    }
                });
        checkAndUpdateProperty("ocspErrIntv", existingConfig.getOcspErrIntv(), existingConfig.getOcspErrIntvProp(),
                propConfig.getOcspErrIntvProp(), o -> {
                    valuesToUpdate.setOcspErrIntv((Integer) o);
                    valuesToUpdate.setOcspErrIntvProp((Integer) o);

                    if (o == null) {
                        valuesToUpdate.setNullAttributes("ocsperrintv", "ocsperrintvprop");
                    }
                });
        checkAndUpdateProperty("sendToTimeout", existingConfig.getSendToTimeout(), existingConfig.getSendToTimeoutProp(),
                propConfig.getSendToTimeoutProp(), o -> {
                    valuesToUpdate.setSendToTimeout((Integer) o);
                    valuesToUpdate.setSendToTimeoutProp((Integer) o);

                    if (o == null) {
                        valuesToUpdate.setNullAttributes("sendtotimeout", "sendtotimeoutprop");
                    }
                });


        // Targets the existing config's org; the update is issued even when no setting was
        // accepted and valuesToUpdate carries nothing.
        final MailAdminConfig searchConfig = new MailAdminConfig();
        searchConfig.setOrgId(existingConfig.getOrgId());

        final long updatedCount;
        try {
            updatedCount = mailAdminConfigDao.updateMatching(searchConfig, valuesToUpdate);
        } catch (DaoException e) {
            throw new ServiceException("Error while trying to update MailAdminConfig with values from properties file", e);
        }

        // A count other than one is logged as an error but not thrown, so the method returns
        // normally even when no row or several rows changed.
        if (updatedCount != 1) {
            Logger.logError("Updating MailAdminConfig with property values updated " + updatedCount +
                    " configs in the database. Must be exactly 1!");
        }
    }

    /**
     * Writes a dashboard-edited config for its org. The passed object itself is changed: a missing
     * port becomes ServerConfig.DEFAULT_SMTP_PORT, and columns are marked through
     * setSelectedAttributes and setNullAttributes before the update by org id.
     */
    public void updateMailAdminConfig(@NotNull MailAdminConfig mailAdminConfig, @NotNull AuthType authType) throws ServiceException {
        Objects.requireNonNull(mailAdminConfig, "MailAdminConfigBL.update: mailAdminConfig must not be null");
        Objects.requireNonNull(authType, "MailAdminConfigBL.update: authType must not be null");

        final MailAdminConfig searchConfig = new MailAdminConfig();
        searchConfig.setOrgId(mailAdminConfig.getOrgId());

        if (mailAdminConfig.getPrvPort() == null) {
            mailAdminConfig.setPrvPort(ServerConfig.DEFAULT_SMTP_PORT);
        }

        mailAdminConfig.setSelectedAttributes("prvstarttls", "prvplaintext");

        // Clearing the columns of the authentication methods not chosen keeps credentials of a
        // previously selected method from staying stored after a switch.
        switch (authType) {
            case USERNAME_PASSWORD -> // use username and password; no OIDC identity provider
                    mailAdminConfig.setNullAttributes("authOidcIdProvId");
            case OAUTH -> // use OAuth; username and password are not used
                    mailAdminConfig.setNullAttributes("prvauthuser", "prvauthpwd");
            case NO_AUTH -> // no authentication; password and username not used
                    mailAdminConfig.setNullAttributes("authOidcIdProvId", "prvauthuser", "prvauthpwd");
        }

        final long updatedCount;
        try {
            updatedCount = mailAdminConfigDao.updateMatching(searchConfig, mailAdminConfig);
        } catch (DaoException e) {
            throw new ServiceException("Error while trying to update MailAdminConfig", e);
        }

        if (updatedCount != 1) {
            Logger.logError("Updating MailAdminConfig updated " + updatedCount +
                    " configs in the database for orgId " + mailAdminConfig.getOrgId() + ". Must be exactly 1!");
        }
    }

    /**
     * Sets every live field to its Prop counterpart, so a newly inserted config starts with both
     * columns equal; checkAndUpdateProperty later reads that equality as not edited via the
     * dashboard.
     */
    private final void copyPropValuesToValues(@NotNull MailAdminConfig propsOnly) {
        Objects.requireNonNull(propsOnly, "MailAdminConfigService.copyPropValuesToValues: propsOnly must not be null");
        propsOnly.setToAddress(propsOnly.getToAddressProp());
        propsOnly.setFromAddress(propsOnly.getFromAddressProp());
        propsOnly.setReplyToAddress(propsOnly.getReplyToAddressProp());
        propsOnly.setProvider(propsOnly.getProviderProp());
        propsOnly.setPrvPort(propsOnly.getPrvPortProp());
        propsOnly.setPrvAuthUser(propsOnly.getPrvAuthUserProp());
        propsOnly.setPrvAuthPwd(propsOnly.getPrvAuthPwdProp());
        propsOnly.setPrvTls(propsOnly.getPrvTlsProp());
        propsOnly.setPrvStartTls(propsOnly.getPrvStartTlsProp());
        propsOnly.setPrvPlaintext(propsOnly.getPrvPlaintextProp());
        propsOnly.setStartSendMail(propsOnly.getStartSendMailProp());
        propsOnly.setSendErrorMail(propsOnly.getSendErrorMailProp());
        propsOnly.setMinInterval(propsOnly.getMinIntervalProp());
        propsOnly.setOcspErrIntv(propsOnly.getOcspErrIntvProp());
        propsOnly.setSendToTimeout(propsOnly.getSendToTimeoutProp());
    }

    // takes over a value from the properties file unless the db value was changed via dashboard
    private static void checkAndUpdateProperty(@NotNull String propName, @Nullable Object dbValue, @Nullable Object originalValue, @Nullable Object propValue, Consumer<Object> updateConfig) {
        Objects.requireNonNull(propName, "MailAdminConfigService.checkAndUpdate: propName must not be null");
        // The checks run in this order, with dbValue as the live column, originalValue as the Prop
        // column and propValue as the new property value. Both db and property null means there is
        // nothing to do; db and original both null means the setting was never set, so the
        // property value is taken over.
        if (dbValue == null && propValue == null) {
            return;
        } else if (dbValue == null && originalValue == null) {
            Logger.logInfo("MailAdminConfigBL: Property file changed property " + propName + ':' + propValue + ". Updating value in database.");
            updateConfig.accept(propValue);
            return;
        } else if (dbValue == null) {
            Logger.logWarning("MailAdminConfigBL: Property file tried to update property " + propName + ". Not allowed, because property was already changed via dashboard.");
            return;
        } else if (dbValue.equals(propValue)) { // nothing to update - prop value is current value of db
            return;
        } else if (!dbValue.equals(originalValue)) {
            Logger.logWarning("MailAdminConfigBL: Property file tried to update property " + propName + ". Not allowed, because property was already changed via dashboard.");
            return;
        }

        // Reached only when the live value still equals the stored original and differs from the
        // property, meaning the dashboard has not touched it.
        Logger.logInfo("MailAdminConfigBL: Property file changed property " + propName + ':' + propValue + ". Updating value in database.");
        updateConfig.accept(propValue);
    }
}
