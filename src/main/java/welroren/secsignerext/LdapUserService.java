package welroren.secsignerext;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserId;

/**
 * LDAP-backed user lookup, creation from LDAP directories and LDAP group membership checks.
 */
public interface LdapUserService {

    /**
     * Finds a SecSignLdapConnector to the LDAP directory that contains a user with the specified <code>email</code>.
     *
     * @param orgId
     * @param email must not null or empty.
     * @return {@code SecSignLdapConnector} for the user or {@code null}
     * @throws RestException
     * @throws ServiceException
     * @throws SQLException
     */
    @Nullable
    SecSignLdapConnector findDirectoryByEmail(String email, Long orgId)
            throws RestException, ServiceException, SQLException;

    /**
     * May return null when no user has this email.
     */
    UserId findUserIdByEmail(Long orgId, String email)
            throws ServiceException;

    /**
     * Creates an SecSign ID from a LDAP connector.
     *
     * @param secSignLdapConnector
     * @param orgId
     * @param email
     * @return the created user or {@code null} if no user was created.
     */
    SecSignID createUserFromLdap(SecSignLdapConnector secSignLdapConnector, Long orgId, String email)
            throws ServiceException, ParseException, EmailPatternException;

    /**
     * @param connector
     * @param username
     * @param password
     * @param groupNames the {@code groupNames} to check for.
     * @return {@code true} if {@code groupNames} is empty or {@code username} is in any of the {@code groupNames}.
     * @throws ServiceException
     */
    boolean isMemberOfAnyGroup(SecSignLdapConnector connector, String username, @Nullable String password, String[] groupNames) throws ServiceException;

    /**
     * Returns the organization's external groups that are bound to the named user group.
     */
    List<ExtUserGroup> getExtUserGroups(Long orgId, SecSignLdapConnector connector, String groupName) throws ServiceException, SQLException, DatabaseException;

    /**
     * True when the organization has a group mapping for the given use case.
     */
    boolean hasAutoGroupMapping(Long orgId, int useCase) throws ServiceException;

    /**
     * Check if the given <code>username</code> is a member of any of the LDAP user groups specified by <code>groupNames</code>.
     * Assume that the user is member of the group if <code>groupNames</code> <code>null</code> or empty.
     *
     * @param username
     * @param connector
     * @param groupNames
     * @param sessionContext
     * @return {@code true} if the user is member of any of the specified LDAP user groups <code>groupNames</code>.
     * Returns {@code false} if there has been an error by performing that check.
     */
    default boolean isUserInLdapGroup(@NotNull String username, SecSignLdapConnector connector, String[] groupNames, @NotNull SessionContext sessionContext) {
        // The default treats the user as outside every group. Implementations that query LDAP must
        // override it.
        return false;
    }
}
