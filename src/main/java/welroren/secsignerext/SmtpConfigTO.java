package welroren.secsignerext;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

import welroren.mail.SmtpHostPort;

/**
 * Represents SMTP configurations.
 *
 */
public class SmtpConfigTO extends BaseTransferObject {

    /**
     * Serial version UID
     */
    private static final long serialVersionUID = 20250428001L;

    /**
     * Holds host of Smtp server
     */
    private String mailHost;

    /**
     * Holds sender e-mail
     */
    private String senderEmail;

    /**
     * Holds email address to reply to
     */
    private String replyTo;

    /**
     * Holds sender name
     */
    private String senderName;

    /**
     * Holds Smtp server port
     */
    private Integer port;

    /**
     * Holds username for Smtp authentication with password
     */
    private String username;

    /**
     * Holds password for Smtp authentication with password
     */
    private String password;

    /**
     * Holds identifier of oauth configuration to use for SMTP authentication
     */
    private Long oauthId;

    /**
     * Use SSL
     */
    private Boolean useSsl;


    /**
     * use STARTTLS
     */
    @Nullable
    private Boolean startTls;


    /**
     * skip certificate verification
     */
    @Nullable
    private Boolean skipVerify;


    /**
     * Enables or disables the SMTP configuration for sending e-mails.
     */
    private Boolean sendEnabled;

    /**
     * Holds value of {@code timeout}.
     */
    private Boolean timeout;

    /**
     * Max number of retries for email transfer
     */
    private Integer maxRetries;

    /**
     * Flag to determinate the server input: a reference to a predefined HostPortObj or just the host/port values
     */
    private Integer hostPortFlag;

    /**
     * Holds value of {@code authType}.
     */
    private Integer authType;

    /**
     * Reference to predefined HostPortObj
     *
     * @see #hostPortFlag
     */
    private SmtpHostPort smtpHostPort;


    /**
     * References the authentication type used for accessing the configured SMTP server as defined in {@link AuthType}.
     */
    private Integer authTypeId;

    /**
     * Constructs a new instance.
     */
    public SmtpConfigTO() {
        super();
        // These defaults are read from ServerConfig once, at construction. Fields not set here,
        // such as mailHost and the credentials, start as null.
        this.maxRetries = ServerConfig.SMTP_MAX_RETRIES;
        this.sendEnabled = ServerConfig.SMTP_SEND_ENABLED;
        this.timeout = ServerConfig.SMTP_TIMEOUT;
        this.hostPortFlag = ServerConfig.SMTP_HOST_PORT_FLAG;
        this.useSsl = ServerConfig.SMTP_USE_SSL;
        this.port = ServerConfig.DEFAULT_SMTP_PORT;
        this.authType = ServerConfig.SMTP_AUTH_TYPE;
    }


    /**
     * Get the value of {@code mailHost}.
     *
     * @return The value.
     */
    public String getMailHost() {
        // The value goes through StringUtil.trimToNull on every read instead of being returned
        // raw.
        return StringUtil.trimToNull(mailHost);
    }


    /**
     * Get the value of {@code senderEmail}.
     *
     * @return The value.
     */
    public String getSenderEmail() {
        return StringUtil.trimToNull(senderEmail);
    }


    /**
     * Get the value of {@code replyTo}.
     *
     * @return The value.
     */
    public String getReplyTo() {
        return StringUtil.trimToNull(replyTo);
    }


    /**
     * Get the value of {@code senderName}.
     *
     * @return The value.
     */
    public String getSenderName() {
        return StringUtil.trimToNull(senderName);
    }


    /**
     * Get the value of {@code port}.
     *
     * @return The value.
     */
    public Integer getPort() {
        return port;
    }


    /**
     * Get the value of {@code username}.
     *
     * @return The value.
     */
    public String getUsername() {
        return StringUtil.trimToNull(username);
    }


    /**
     * Get the value of {@code password}.
     *
     * @return The value.
     */
    public String getPassword() {
        // updateAuthType reads the password through this getter, so it sees the trimmed form.
        return StringUtil.trimToNull(password);
    }


    /**
     * Get the value of {@code oauthId}.
     *
     * @return The value.
     */
    public Long getOauthId() {
        return oauthId;
    }


    /**
     * Get the value of {@code useSsl}.
     *
     * @return The value.
     */
    public Boolean getUseSsl() {
        return useSsl;
    }


    /**
     * Get the value of {@code startTls}.
     *
     * @return The value.
     */
    @Nullable
    public Boolean getStartTls() {
        // Null means the flag was never set, which is distinct from false.
        return startTls;
    }


    /**
     * Get the value of {@code skipVerify}.
     *
     * @return The value.
     */
    @Nullable
    public Boolean getSkipVerify() {
        // Null means the flag was never set, which is distinct from false.
        return skipVerify;
    }


    /**
     * Get the value of {@code timeout}.
     *
     * @return The value.
     */
    public Boolean getSendEnabled() {
        return sendEnabled;
    }


    /**
     * Get the value of {@code timeout}.
     *
     * @return The value.
     */
    public Boolean getTimeout() {
        return timeout;
    }


    /**
     * Get the value of {@code maxRetries}.
     *
     * @return The value.
     */

    public Integer getMaxRetries() {
        return maxRetries;
    }

    /**
     * Get the value of {@code smtpHostPort}
     *
     * @return The value
     */
    public SmtpHostPort getSmtpHostPort() {
        return smtpHostPort;
    }

    /**
     * Set the value of {@code smtpHostPort}.
     *
     * @param smtpHostPort The value.
     */
    public void setSmtpHostPort(SmtpHostPort smtpHostPort) {
        this.smtpHostPort = smtpHostPort;
    }

    /**
     * Get the value of {@code authTypeId}
     *
     * @return The {@code authTypeId} value.
     */
    public Integer getAuthType() {
        return authTypeId;
    }

    /**
     * Set the value of {@code authTypeId}
     *
     * @param authTypeId The value.
     */
    public void setAuthTypeId(Integer authTypeId) {
        // This overrides the value from an earlier updateAuthType call. The value is stored
        // unchecked.
        this.authTypeId = authTypeId;
    }

    /**
     * Computes the authentication type according to the authentication parameters and stores it in
     * the {@code authTypeId} field. The authentication type depends on password and username for
     * {@link AuthType#USERNAME_PASSWORD} or oAuth Id for {@link AuthType#OAUTH}. If both
     * parameters are missing, the authentication type is set to {@link AuthType#NO_AUTH}.
     *
     * @see AuthType
     */
    public void updateAuthType() {
        // Both username and password are needed. With only one of them, the choice falls through
        // to OAuth or no authentication. Username and password win over an oauthId that is set at
        // the same time.
        if (StringUtil.hasText(getUsername()) && StringUtil.hasText(getPassword())) {
            setAuthTypeId(AuthType.USERNAME_PASSWORD.getCode());
        } else if (getOauthId() != null) {
            setAuthTypeId(AuthType.OAUTH.getCode());
        } else {
            // Reached when there is neither a username/password pair nor an oauthId.
            setAuthTypeId(AuthType.NO_AUTH.getCode());
        }
    }

    /**
     * Returns the map of this object without the password properties.
     *
     * @return the map
     */
    public Map<String, Object> toMapWithoutSecrets() {
        // Null values are left out, and the properties password, prvAuthPwd and prvAuthPwdProp are skipped.
        return super.toMap(false, new String[]{"password", "prvAuthPwd", "prvAuthPwdProp"}, null);
    }

    public void setMailHost(String mailHost) {
        this.mailHost = mailHost;
    }

    public void setSenderEmail(String senderEmail) {
        this.senderEmail = senderEmail;
    }

    public void setReplyTo(String replyTo) {
        this.replyTo = replyTo;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setOauthId(Long oauthId) {
        this.oauthId = oauthId;
    }

    public void setUseSsl(Boolean useSsl) {
        this.useSsl = useSsl;
    }

    public void setStartTls(Boolean startTls) {
        this.startTls = startTls;
    }

    public void setSendEnabled(Boolean sendEnabled) {
        this.sendEnabled = sendEnabled;
    }
}
