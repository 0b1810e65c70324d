package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserIdOtp;

/**
 * DAO for one-time passwords, stored with user, use case, organisation and email.
 */
public class UserIdOtpDao extends BaseDao<UserIdOtp> {
    public UserIdOtpDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected UserIdOtp newEntity() {
        return new UserIdOtp();
    }

    /**
     * Returns all otps with the specified value
     * @param value the value to find on
     * @param conn the database connection to use
     * @return a list of all otps with the specified value
     * @throws ServiceException if an exception occurs
     */
    @NotNull
    public List<UserIdOtp> findOtpsByValue(String value, Connection conn) throws ServiceException {
        final UserIdOtp userIdOtp = new UserIdOtp();
        userIdOtp.setOtp(value);

        List<UserIdOtp> userIdOtps;
        try {
            userIdOtps = findMatching(userIdOtp, conn);
        } catch (SQLException e) {
            // The SQLException is wrapped, so callers only handle ServiceException.
            throw new ServiceException("Could not find the Otp" + e.getMessage(), e);
        }
        return userIdOtps;
    }

    /**
     * Returns all otps with the specified usecase
     * @param usecase the usecase to find on
     * @param orgId   the orgId to find on
     * @param conn    the database connection to use
     * @return all otps with the specified usecase
     * @throws ServiceException if an exception occurs
     */
    public List<UserIdOtp> findOtpsByUsecaseAndOrg(Long usecase, Long orgId, Connection conn) throws ServiceException {
        // Both values are required and are rejected before any pattern is built.
        if (usecase == null || orgId == null) {
            throw new ServiceException("Can't find an active otps for the provided values!");
        }
        final UserIdOtp userIdOtp = new UserIdOtp();
        userIdOtp.setUsecase(usecase);
        userIdOtp.setOrgId(orgId);

        List<UserIdOtp> userIdOtps = null;
        try {
            userIdOtps = findMatching(userIdOtp, conn);
        } catch (SQLException e) {
            throw new ServiceException("Could not find Otps for the usecase '" + usecase + "':" + e.getMessage(), e);
        }
        return userIdOtps;
    }

    /**
     * Finds all otps which were created by the specific userID and deletes them.
     * @param userIdId the userId for which to look for
     * @param conn the database connection to use
     * @return Number of deleted otps or 0 if none were deleted
     * @throws ServiceException if an error occurs
     * @throws SQLException if a database related error occurred
     */
    public long deleteOtpsByUserId(Long userIdId, Connection conn) throws ServiceException, SQLException {
        if (userIdId == null) {
            throw new ServiceException("A userIdId must be provided when deleting otps");
        }
        final UserIdOtp userIdOtp = new UserIdOtp();
        userIdOtp.setUserIdId(userIdId);
        // Removes every otp of the user across all use cases and organisations.
        return deleteMatching(userIdOtp, conn);
    }

    /**
     * Creates an otp object with the provided otp value and saves it in the database.
     * For external calls use the {@link UserIdOtpDao#generateOtpForCreateUserMail(Long, String, java.lang.Long, Connection)} method
     * @param otpValue       the otpValue to save into the database
     * @param userId         the userIdId to which the otp is connected
     * @param usecase        the usecase of the otp
     * @param orgId          the orgId to which the mail belongs
     * @param email          a stored email adress for the otp
     * @param conn           the database connection to use
     * @return the saved otp object - never ever send this object via email in any way shape or form.
     * @throws ServiceException  if the otp entry cannot be saved
     * @throws SQLException      if an exception occurs
     * @throws DatabaseException if the otp entry cannot be saved
     */
    private final UserIdOtp saveOtp(String otpValue, Long userId, Long usecase, Long orgId, String email,
                                    Connection conn) throws ServiceException, SQLException, DatabaseException {
        final UserIdOtp otp = new UserIdOtp();
        otp.setUserIdId(userId);
        otp.setUsecase(usecase);
        otp.setOtp(otpValue);
        otp.setDateCreated(new Date());
        otp.setOrgId(orgId);
        otp.setEmail(email);
        save(otp, conn);
        return otp;
    }

    /**
     * Finds a otp with an associated email address, the usecase and the orgId.
     *
     * @param email   the email address which to find the otp for.
     * @param usecase the otps usecase
     * @param orgId   the otps orgId
     * @param conn    database connection
     * @return the otp if found, or null otherwise
     * @throws ServiceException if an error occured
     * @throws SQLException     if a database error occurred
     */
    public String findOtpByEmail(String email, Long usecase, Long orgId, Connection conn) throws ServiceException, SQLException {
        //make sure all variables are present
        if (StringUtil.isNullOrEmpty(email) || usecase == null || orgId == null) {
            throw new ServiceException("Email, usecase and orgId must be provided when looking up an otp!");
        }

        final UserIdOtp otp = new UserIdOtp();
        otp.setEmail(email);
        otp.setUsecase(usecase);
        otp.setOrgId(orgId);
        final List<UserIdOtp> otps = findMatching(otp, conn);

        // Zero matches return null. More than one match is an error, so an email, use case and org
        // combination must map to a single otp.
        if (otps.isEmpty()) {
            return null;
        } else if (otps.size() > 1) {
            throw new ServiceException("More than one otp was found for this combination of email, usecase and orgId!");
        } else {
            return otps.get(0).getOtp();
        }
    }

    /**
     * Finds the otp of the usecase and org whose user is named by the identifier: the hash of the
     * otp's email and its user's SecSign ID ({@link UserMigrationService#hashIdentifier}).
     *
     * @return the otp if found, or null otherwise
     */
    public String findOtp(String hashedIdentifier, Long usecase, Long orgId, Connection conn) throws ServiceException, SQLException {
        for (UserIdOtp otp : findOtpsByUsecaseAndOrg(usecase, orgId, conn)) {
            final SecSignID secSignId = otp.getEmail() == null ? null
                    : DaoFactory.getDao(PasswordService.class).findByUserId(otp.getUserIdId(), conn);
            if (secSignId != null && UserMigrationService.hashIdentifier(otp.getEmail(), secSignId.getUserName()).equals(hashedIdentifier)) {
                return otp.getOtp();
            }
        }
        return null;
    }

    /**
     * Generates the one time password for a new SecSignID associated email.
     * This is to be used when generating the create Links.
     *
     * @param userIdId  the userIdId of the newly created user
     * @param email     the email associated with the userIdId
     * @param orgId     the orgId of the organisation that the user was created in
     * @param conn      the database connection to use
     * @return the newly generated otp to be written in the link for the email being sent out.
     * @throws NullPointerException if any of the provided arguments are null.
     * @throws ServiceException if an error occurs in validating the generated password
     * @throws SQLException if a database error occurs
     */
    public String generateOtpForCreateUserMail(@NotNull final Long userIdId,
                                               @NotNull final String email,
                                               @NotNull final Long orgId, Connection conn)
            throws ServiceException, SQLException {
        Objects.requireNonNull(userIdId, "Can't generate a otp for the create user mail because userIdId is null");
        Objects.requireNonNull(email, "Can't generate a otp for the create user mail because email is null");
        Objects.requireNonNull(orgId, "Can't generate a otp for the create user mail because orgId is null");

        // usecase 1: create user mail
        final Set<String> otps = findOtpsByUsecaseAndOrg(Long.valueOf(1L), orgId, conn).stream().map(UserIdOtp::getOtp).collect(Collectors.toSet());

        boolean needNewOtp = true;
        // The empty start value is always replaced: needNewOtp starts true, so the loop body runs
        // at least once.
        String encodedString = "";

        while (needNewOtp) {
            // 21 bytes is a multiple of 3, so the Base64 form is 28 characters with no padding. A
            // new value is drawn until it is not among the existing otps.
            byte[] otp = RandomBytes.generate(21);
            encodedString = Base64Util.encode(otp);
            needNewOtp = otps.contains(encodedString);
        }

        Logger.logInfo("Found an unused otp. Attempts to write otp + useridid + usecase to the database.");
        try {
            // Saved under use case 1, so later calls to findOtpsByUsecaseAndOrg treat this value
            // as taken.
            this.saveOtp(encodedString, userIdId, Long.valueOf(1L), orgId, email, conn);
        } catch (DatabaseException databaseException) {
            throw new ServiceException("Failed to save the otp for the created user mail.", databaseException);
        }
        // The log entry carries the userIdId but not the otp value.
        Logger.logInfo("Otp was successfully written to the database for :" + userIdId);
        return encodedString;
    }
}
