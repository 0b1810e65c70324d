package welroren.secsignerext;

import java.util.Objects;

/**
 * The user of the current request: the session the request registered in the ServiceLocator.
 * Outside a request with a session, every getter returns null.
 */
public final class CurrentUser {

    private CurrentUser() {
    }

    private static SessionContext session() {
        return ServiceLocator.getInstance().getRegistered(SessionContext.class);
    }

    public static String getUserName() {
        SessionContext session = session();
        return session == null ? null : session.getUserName();
    }

    public static Long getId() {
        SessionContext session = session();
        return session == null ? null : session.getUserId();
    }

    /**
     * The login identifier (the ID the user logged in with).
     */
    public static String getSecSignId() {
        SessionContext session = session();
        return session == null ? null : session.getLoginIdentifier();
    }

    /**
     * The id of the org the user works in.
     */
    public static Long getOrganization() {
        SessionContext session = session();
        return session == null ? null : session.getOrgId();
    }

    /**
     * Whether the user works in an administrative session.
     */
    public static boolean isPrivileged() {
        SessionContext session = session();
        return session != null && ServerSession.isAdministrative(session.getSessionType());
    }

    public static boolean isOwner(Long userId) {
        return userId != null && Objects.equals(userId, getId());
    }

    /**
     * Whether the SecSign ID is the one the user logged in with.
     */
    public static boolean isOwnSecSignId(String secSignId) {
        return secSignId != null && Objects.equals(secSignId, getSecSignId());
    }
}
