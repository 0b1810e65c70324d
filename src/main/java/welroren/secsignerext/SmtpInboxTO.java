package welroren.secsignerext;

import java.util.Collections;
import java.util.List;

import welroren.secpki.bo.SmtpInboxConfig;

/**
 * Transfer object representing the configuration for sending emails to the SMTP inbox.
 *
 */
public class SmtpInboxTO extends BaseTransferObject
{

    /**
     * Serial version UID
     */
    private static final long serialVersionUID = -5729698923875006270L;


    /**
     * Holds value of {@code userId}.
     */
    private Long userId;


    /**
     * Holds value of {@code port}.
     */
    private Integer port = ServerConfig.DEFAULT_INBOX_PORT;


    /**
     * Holds value of {@code host}.
     */
    private String host;


    /**
     * Holds value {@code portNumber}.
     */
    private Integer portNumber = ServerConfig.DEFAULT_INBOX_SECONDARY_PORT;


    /**
     * Holds value {@code sender}.
     */
    private String sender = "";


    /**
     * Holds value {@code recipients}.
     */
    private List<String> recipients = Collections.emptyList();


    /**
     * Get the {@link SmtpInboxConfig}
     *
     * @return the created SmtpInboxConfig
     */
    public SmtpInboxConfig toConfig()
    {
        // Only port, portNumber, host and sender are copied. userId and recipients are not.
        SmtpInboxConfig mailConfiguration = new SmtpInboxConfig();
        // port and host are the primary inbox, portNumber and sender the secondary one.
        mailConfiguration.setPort(getPort());
        mailConfiguration.setSecondaryPort(getPortNumber());
        mailConfiguration.setHost(getHost());
        mailConfiguration.setSecondaryHost(getSender());

        return mailConfiguration;
    }


    /**
     * Get the value of {@code userId}.
     *
     * @return The value.
     */
    public Long getUserId()
    {
        return userId;
    }


    /**
     * Get the value of {@code port}.
     *
     * @return The value.
     */
    public Integer getPort()
    {
        // Starts from ServerConfig.DEFAULT_INBOX_PORT until it is changed.
        return port;
    }


    /**
     * Get the value of {@code host}.
     *
     * @return The value.
     */
    public String getHost()
    {
        return StringUtil.trimToNull(host);
    }


    /**
     * Get the value of {@code portNumber}.
     *
     * @return The value.
     */
    public Integer getPortNumber()
    {
        // Starts from ServerConfig.DEFAULT_INBOX_SECONDARY_PORT until it is changed.
        return portNumber;
    }


    /**
     * Get the value of {@code sender}.
     *
     * @return The value.
     */
    public String getSender()
    {
        // sender starts as an empty string, not null.
        return StringUtil.trimToNull(sender);
    }


    /**
     * Get the value of {@code recipients}.
     *
     * @return The value.
     */
    public List<String> getRecipients()
    {
        // Until setRecipients is called, this is Collections.emptyList(), and adding to it throws
        // UnsupportedOperationException.
        return recipients;
    }


    /**
     * Set the value of {@code recipients}.
     *
     * @param recipients The value.
     */
    public void setRecipients(List<String> recipients)
    {
        // The list is kept by reference. Null is allowed.
        this.recipients = recipients;
    }

}
