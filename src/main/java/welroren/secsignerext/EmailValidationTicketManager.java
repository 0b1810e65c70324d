package welroren.secsignerext;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;

/**
 * Manager that sends and manages email-confirmation tickets for the SecSignServer.
 *
 */
public class EmailValidationTicketManager extends Thread {

    /**
     *
     * A confirmation ticket.
     *
     *
     */
    private class ValidationTicket {


        private Date expiry;
        private String secSignId;
        private String emailAddress;
        private boolean confirmed;
        private Long orgId;

        /**
         * Creates a new instance.
         *
         * @param secSignId type of secSignId
         * @param emailAddress type of emailAddress
         * @param orgId type Long
         * @param ticketLifetime type int
         */
        public ValidationTicket(@NotNull String secSignId, @NotNull Long orgId, @NotNull String emailAddress, int ticketLifetime) {
            Objects.requireNonNull(secSignId, "secSignId in EmailAddressValidationTicket constructor is null.");
            Objects.requireNonNull(emailAddress, "emailAddress in EmailAddressValidationTicket constructor is null.");
            Objects.requireNonNull(orgId, "orgId in EmailAddressValidationTicket constructor is null.");
            this.secSignId = secSignId;
            this.emailAddress = emailAddress;
            this.orgId = orgId;
            expiry = DateUtils.addSeconds(ticketLifetime);
        }

        /**
         * Gets if the ticket is expired.
         *
         * @return boolean
         */
        public boolean isExpired() {
            return new Date().after(expiry);
        }

        /**
         * Gets the {@link welroren.mobile.bo.SecSignID} of the ticket's owner.
         *
         * @return String
         */
        public String getSecSignId() {
            return secSignId;
        }

        /**
         * Gets the current e-mail address of the ticket's owner.
         *
         * @return String
         */
        public String getEmailAddress() {
            return emailAddress;
        }

        /**
         * Marks the ticket as confirmed.
         */
        public void markConfirmed() {
            this.confirmed = true;
        }

        /**
         * Gets if the ticket has been confirmed.
         *
         * @return boolean
         */
        public boolean isConfirmed() {
            return confirmed;
        }

        /**
         * Gets the id of the organization of the SecSign ID that requested this ticket.
         *
         * @return Long
         */
        public Long getOrgId() {
            return orgId;
        }
    }

    /**
     * Secret to ticket, kept in step with secretsByUserKey (user key to secret). Both maps are
     * only touched while holding the ticketsBySecret lock.
     */
    private final Map<String, ValidationTicket> ticketsBySecret;
    private final Map<String, String> secretsByUserKey;
    private final int ticketLifetimeSeconds;
    private AuthService authService;

    /**
     * Creates a new instance with the specified parameters.
     *
     * @param context       The context the ticket manager runs in.
     * @param authServiceIn The authentication service.
     */
    public EmailValidationTicketManager(RequestContext context, AuthService authServiceIn) {
        this.ticketsBySecret = new HashMap<>();
        this.secretsByUserKey = new HashMap<>();
        setName("EmailAddrVali-" + ThreadNames.idOf(this));
        this.authService = authServiceIn;
        ticketLifetimeSeconds = context.getServerConfig().getEmailTicketLifetime();
        AuthService.setEmailValidationTicketManager(this);
    }

    /**
     * Sends a random confirmation ticket via email to the specified destination.
     *
     * @param emailAddress The recipient of the email.
     * @param secSignId    The SecSign ID of the receiver.
     * @param conn         the conn
     * @return {@code true} The email-confirmation existed already or was created.
     * @throws ServiceException Thrown if the ticket couldn't be send.
     */
    final boolean sendConfirmationTicket(String emailAddress, SecSignID secSignId, Connection conn) throws ServiceException {
        if (secSignId == null) {
            throw new ServiceException("Cannot create an email validation ticket because secsign id is null");
        }
        Long orgId = secSignId.getOrgId();
        // The name is lowercased, so the user key ignores case and the ticket stores the lowercase
        // name.
        String loginName = secSignId.getUserName().toLowerCase();
        synchronized (ticketsBySecret) {
            // At most one pending ticket per user and org. An expired one is dropped and a new
            // mail is sent. One for the same address is reused without sending. One for a
            // different address is dropped and replaced.
            if (secretsByUserKey.containsKey(ticketKey(loginName, orgId))) {
                String secret = secretsByUserKey.get(ticketKey(loginName, orgId));
                ValidationTicket ticket = ticketsBySecret.get(secret);

                if (ticket.isExpired()) {
                    synchronized (ticketsBySecret) {
                        ticketsBySecret.remove(secret);
                        secretsByUserKey.remove(ticketKey(loginName, orgId));
                    }
                } else if (ticket.getEmailAddress().equals(emailAddress)) {
                    Logger.logInfo("There already exists a validating ticket to validate the e-mail address '" + emailAddress + "' of SecSign ID '" + loginName + "'.");
                    return true;
                } else {
                    ticketsBySecret.remove(secret);
                    secretsByUserKey.remove(ticketKey(loginName, orgId));
                }
            }
        }

        Logger.logInfo("Creating a secret ticket to validate the e-mail address '" + emailAddress + "' of SecSign ID '" + loginName + "'.");

        /** Compute length of validity */
        String expiryText;
        // Integer division truncates. For example, 900 s gives "15 minutes", 5400 s gives "1 hour"
        // and 10800 s gives "3 hours".
        if (ticketLifetimeSeconds > 3600) {
            String expiryHours = Long.toString(TimeUnit.SECONDS.toHours(ticketLifetimeSeconds));
            if (ticketLifetimeSeconds >= 7200) {
                expiryText = expiryHours + " hours";
            } else {
                expiryText = expiryHours + " hour";
            }
        } else {
            String expiryMinutes = Long.toString(TimeUnit.SECONDS.toMinutes(ticketLifetimeSeconds));
            expiryText = expiryMinutes + " minutes";
        }

        /** Generate secret ticket */
        byte[] ticketRaw = RandomBytes.generate(33);
        String ticket = new String(Base64Util.encode(ticketRaw, false, true), StandardCharsets.UTF_8);
        // The URL-safe alphabet needs no encoding, so the map key is what the confirmation link
        // carries and checkConfirmationTicket is given.
        ticket = StringUtil.urlEncode(ticket);

        /** Create link for validation */
        final UrlBuilder urlBuilder = UrlBuilder.forOrg(orgId);
        urlBuilder.path("/rest/v1/Ticket").path("EmailConfirmation").path("V").path(ticket);

        Map<String, String> vars = new HashMap<String, String>();
        vars.put("EMAIL_ADDRESS", emailAddress);
        vars.put("SECSIGNID", loginName);
        vars.put("USER_NAME", loginName);
        vars.put("CONFIRMATION_LINK", urlBuilder.build());
        vars.put("EMAIL_CONFIRMATION_TICKET_TIMEOUT_STR", expiryText);

        Logger.logInfo("Sending an e-mail to '" + emailAddress + "' in order to have the address confirmed by SecSign ID '" + loginName + "'.");

        // A ticket is stored only if the send reports success. A failed send leaves no ticket,
        // even when an older one was removed above.
        boolean result = false;
        try {
            // The address to confirm may not be in the profile yet, so it is given explicitly.
            InviteMailData recipient = InviteMailData.ofSecSign(secSignId);
            recipient.setEmailAddress(emailAddress);
            result = EmailPatternUtils.createBuilder(1, secSignId.getOrgId())
                                                    .addRecipient(recipient)
                                                    .addPatterns(vars)
                                                    .send(conn);
        } catch (Exception ex) {
            Logger.logError("Could not sent email with email address confirmation link: " + ex.getMessage());
            throw new ServiceException(ex.getMessage(), ex);
        }

        if (result) {
            // Expiry is counted from the successful send.
            ValidationTicket emailTicket = new ValidationTicket(loginName, orgId, emailAddress, ticketLifetimeSeconds);
            synchronized (ticketsBySecret) {
                ticketsBySecret.put(ticket, emailTicket);
                String oldSecret = secretsByUserKey.put(ticketKey(loginName, orgId), ticket);
                if (oldSecret != null && !oldSecret.equals(ticket)) {
                    ticketsBySecret.remove(oldSecret);
                }
            }
        }
        return result;
    }

    /**
     * Checks the specified ticket.
     *
     * @param ticket            The email-confirmation ticket that was sent to the user.
     * @param orgId             The organization id.
     * @param clientAddr        the client addr
     * @param userAgent         the user agent
     * @param serverAddr        the server addr
     * @param conn The database connection.
     * @throws ServiceException Thrown if there's no valid unconfirmed ticket
     */
    final void checkConfirmationTicket(@NotNull String ticket, @NotNull Long orgId, InetAddress clientAddr, String userAgent, InetAddress serverAddr, Connection conn) throws ServiceException, EmailPatternException {
        Objects.requireNonNull(ticket, "Cannot check email confirmation ticket. Email confirmation ticket is null.");
        Objects.requireNonNull(orgId, "Cannot check email confirmation ticket. OrgId is null.");

        ValidationTicket emailTicket;
        synchronized (ticketsBySecret) {
            // The lock only covers the lookup. Ticket fields are read afterwards without it.
            emailTicket = ticketsBySecret.get(ticket);
        }

        if (emailTicket == null) {
            throw new ServiceException("There is no e-mail-address validation ticket with the secret " + ticket);
        }
        if (!orgId.equals(emailTicket.getOrgId())) {
            throw new ServiceException("The e-mail-address validation ticket with the secret " + ticket + " belongs to another organization.");
        }

        String secSignIdName = emailTicket.getSecSignId();

        // A ticket that is already confirmed returns silently, so repeated clicks on the link are
        // not errors.
        if (emailTicket.isConfirmed()) {
            return;
        }

        SecSignID secSignId = null;
        IdProfile profile = null;
        try {
            // The SecSign ID is looked up with the caller's orgId, which was checked above to be the
            // org stored in the ticket.
            secSignId = authService.findSecSignId(secSignIdName, orgId, true, conn);
            profile = authService.findProfile(secSignId, conn);
        } catch (EmailPatternException ex) {
            throw new ServiceException("Cannot get SecSign ID or IdProfile from SecSign ID server database: " + ex.getMessage(), ex);
        }

        if (profile == null) {
            throw new ServiceException("No profile entry exists for the SecSign ID '" + secSignIdName + "' whereas the received validation ticket tries to confirm the e-mail-address '" + emailTicket.getEmailAddress() + "'.");
        }

        String currentEmailAddress = profile.getEmailAddress();

        // If the profile's address changed after the mail was sent, the ticket can no longer
        // confirm anything.
        if (!emailTicket.getEmailAddress().equals(currentEmailAddress)) {
            throw new ServiceException("The current e-mail address of the SecSign ID '" + secSignIdName + "' is '" + currentEmailAddress + "' whereas the received validation ticket tries to confirm the e-mail-address '" + emailTicket.getEmailAddress() + "'.");
        }

        Logger.logNotice("Received a confirmation ticket for the e-mail address '" + currentEmailAddress + "' of SecSign ID '" + secSignIdName + "'.");

        // Expired tickets can still be in the map for up to five minutes until cleanup, so expiry
        // is checked here as well.
        if (emailTicket.isExpired()) {
            throw new ServiceException("The confirmation ticket for the e-mail address '" + currentEmailAddress + "' of SecSign ID '" + secSignIdName + "' has expired already.");
        }

        synchronized (emailTicket) {
            if (emailTicket.isConfirmed()) {
                return;
            }
            authService.confirmEmail(secSignId, true, clientAddr, userAgent, serverAddr, conn);
            // Marked only after confirmEmail returns, so a failure there leaves the ticket usable for
            // another try.
            emailTicket.markConfirmed();
        }
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Thread#run()
     */
    @Override
    public void run() {
        while (true) {
            try {
                // 5 × 60 × 1000 = 300000 ms, five minutes. An interrupt is logged and ends the
                // loop.
                Thread.sleep(5L * 60L * 1000L);
            } catch (InterruptedException ex) {
                Logger.logError("EmailAddressValidationTicketManager cleanup thread interrupted during sleep: " + ex.getMessage());
                Thread.currentThread().interrupt();
                return;
            }
            int expiredTickets = 0;
            synchronized (ticketsBySecret) {
                Iterator<Map.Entry<String, ValidationTicket>> iter = ticketsBySecret.entrySet().iterator();
                while (iter.hasNext()) {
                    ValidationTicket ticket = iter.next().getValue();
                    if (ticket.isExpired()) {
                        iter.remove();
                        ++expiredTickets;
                        // The reverse entry is removed using the name and org stored in the
                        // ticket, which keeps both maps in step.
                        secretsByUserKey.remove(ticketKey(ticket.getSecSignId(), ticket.getOrgId()));
                    }
                }
            }
            if (expiredTickets > 0) {
                Logger.logSevere("Removed " + expiredTickets + " expired e-mail address validation tickets from the map.");
            }
        }
    }

    /**
     * Creates a key for the secret tickets lookup map.
     *
     * @param secSignIdName
     * @param orgId
     * @return The key.
     */
    private static String ticketKey(String secSignIdName, Long orgId) {
        // For example, name "abc" and org 7 give "abc 7".
        return secSignIdName + " " + orgId;
    }
}
