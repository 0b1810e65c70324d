package welroren.secsignerext;

/**
 * Exceptions on LDAP filters.
 */
public class LdapFilterException extends Exception {

    /** The UID for serialization. */
    private static final long serialVersionUID = -7935463238569557998L;

    /**
     * Creates an exception with the given message.
     *
     * @param a_message The exception message.
     */
    public LdapFilterException(String a_message) {
        // For errors with no underlying exception, such as a missing dn-spec in LdifParser.
        super(a_message);
    }

    /**
     * Creates an exception with the given message and the given cause.
     *
     * @param a_message The exception message.
     * @param a_cause   The other exception.
     */
    public LdapFilterException(String a_message, Throwable a_cause) {
        // Keeps the cause, as LdapOrFilter does with the ParseException of the ASN.1 element, so
        // its stack trace stays attached.
        super(a_message, a_cause);
    }

}
