package welroren.secsignerext;

import java.io.IOException;
import java.net.InetAddress;
import java.sql.SQLException;
import java.text.ParseException;

import org.jetbrains.annotations.Nullable;

/**
 * Service that can create signature units for users.
 */
public interface UserSignUnitService {
    /**
     * Checks if the user is in the usergroup SystemUserGroup.SIGNATURE_GROUP_AUTOGEN_USER_CERT, which allows to check
     * if automatic generation of user certificates at login is enabled for the user.
     * @param orgId ID of the organisation where the user is
     * @param userId ID of the user
     * @param sessionContext the session context of the request
     * @param clientInfo information about the client request
     * @param clientAddress the source address of the request
     * @return {@code true} if the user is in the corresponding usergroup, else {@code false}
     * @throws SQLException exception thrown while trying to access the database
     * @throws ServiceException Error while trying to access the data layer
     */
    boolean isInAutogenUserCertGroup(Long orgId,
                                     Long userId,
                                     @Nullable SessionContext sessionContext,
                                     @Nullable ClientInfo clientInfo,
                                     @Nullable InetAddress clientAddress) throws SQLException, ServiceException;

    /**
     * Checks whether the user has a suitable soft sign unit and, if not, requests an automatically generated user
     * certificate, either via the D-Trust CSM or as a locally created soft key. Does nothing if the license, the
     * server configuration or the user's group membership do not allow the automatic generation of user certificates.
     *
     * @param orgId the organization ID of the user
     * @param userName the name that was used to log in the user
     * @param userId the user ID
     * @param activeSignUnitsOnly {@code true} if only active sign units should be checked
     */
    void ensureSuitableSignUnit(Long orgId,
                                       String userName,
                                       Long userId,
                                       Boolean activeSignUnitsOnly
                               ) throws ServiceException, SQLException, RestException, EmailPatternException, ProvisioningException, IOException, ParseException, CryptoException;

    /**
     * Checks whether the user has a suitable soft sign unit and, if not, requests an automatically generated user
     * certificate, either via the D-Trust CSM or as a locally created soft key. Does nothing if the license, the
     * server configuration or the user's group membership do not allow the automatic generation of user certificates.
     *
     * @param orgId the organization ID of the user
     * @param userName the name that was used to log in the user
     * @param userId the user ID
     * @param activeSignUnitsOnly {@code true} if only active sign units should be checked
     * @param sessionContext the session context of the request
     * @param clientInfo information about the client request
     * @param clientAddress the source address of the request
     */
    void ensureSuitableSignUnitForClient(Long orgId,
            String userName,
            Long userId,
            Boolean activeSignUnitsOnly,
            @Nullable SessionContext sessionContext,
            @Nullable ClientInfo clientInfo,
            @Nullable InetAddress clientAddress) throws ServiceException, SQLException, RestException, EmailPatternException, ProvisioningException, IOException, ParseException, CryptoException;
}
