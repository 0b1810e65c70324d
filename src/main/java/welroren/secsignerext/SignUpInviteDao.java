package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import welroren.mobile.bo.SignUpInvite;
import welroren.user.bo.SignUpConf;

/**
 * Data access for the sign-up invitations and requests (SignUpInvite rows).
 */
public class SignUpInviteDao extends BaseDao<SignUpInvite> {

    private static final String OTP_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";

    public SignUpInviteDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected SignUpInvite newEntity() {
        return new SignUpInvite();
    }

    /**
     * Deletes the sign-up invitations of the org.
     *
     * @return the number of rows deleted
     */
    public long deleteByOrgId(Long orgId, Connection connection) throws ServiceException, SQLException {
        if (orgId == null) {
            throw new ServiceException("Cannot delete by org. OrgId is null.");
        }
        final SignUpInvite filter = new SignUpInvite();
        filter.setOrgId(orgId);
        return deleteMatching(filter, connection);
    }

    public long deleteByConfigId(Long signUpConfId, Connection connection) throws ServiceException, SQLException {
        final SignUpInvite filter = new SignUpInvite();
        filter.setCreatedBy(signUpConfId);
        return deleteMatching(filter, connection);
    }

    /**
     * Whether the invite is still valid: its creation date plus the invite duration of its sign-up configuration
     * (looked up, as everywhere, by the invite's createdBy value; 12 hours when it sets none) lies in the future.
     */
    public static boolean isInviteValid(SignUpInvite invite) throws ServiceException, SQLException, RestException {
        if (invite == null || invite.getCreatedDate() == null) {
            return false;
        }
        final SignUpConf conf = ServiceLocator.getInstance().getService(SignUpConfigService.class)
                .getConfig(invite.getCreatedBy(), invite.getOrgId());
        final long hours = conf.getInviteDuration() != null ? conf.getInviteDuration() : 12L;
        return invite.getCreatedDate().getTime() + hours * 60 * 60 * 1000 > System.currentTimeMillis();
    }

    /**
     * Counts the org's open invitations, those no SecSign ID has been registered with yet.
     */
    public long countInvites(Long orgId, Connection connection) throws SQLException {
        final SignUpInvite filter = new SignUpInvite();
        filter.setOrgId(orgId);
        filter.setNullAttributes("userIdId");
        return countMatching(filter, connection);
    }

    /**
     * The org's pending invitations: sent (they carry a secret), not used to register a SecSign ID
     * yet and not expired (state 1, kept in signUpConfId as everywhere for invites).
     */
    public List<SignUpInvite> findActiveInvites(Long orgId, Connection connection) throws ServiceException {
        return findPending(orgId, true, connection);
    }

    /**
     * The org's pending sign-up requests: not answered by an invitation yet (no secret), not used
     * and not expired.
     */
    public List<SignUpInvite> findActiveRequests(Long orgId, Connection connection) throws ServiceException {
        return findPending(orgId, false, connection);
    }

    /**
     * The org's invitation carrying the secret (the code of the invitation link), or null.
     */
    public SignUpInvite findBySecret(String secret, Long orgId, Connection connection) throws SQLException {
        final SignUpInvite filter = new SignUpInvite();
        filter.setOtp(secret);
        filter.setOrgId(orgId);
        return findFirstMatching(filter, connection);
    }

    /**
     * Stores a sign-up request of the e-mail address for the org: an invite without a secret (state 0) for the
     * sign-up configuration (kept in createdBy), to be answered by an administrator with an invitation.
     */
    public void createSignUpRequest(String emailAddress, Long signUpConfId, Long orgId, Connection connection)
            throws ServiceException, SQLException {
        final SignUpInvite request = new SignUpInvite();
        request.setOrgId(orgId);
        request.setEmailAddress(emailAddress);
        request.setSignUpConfId(0L);
        request.setCreatedBy(signUpConfId);
        request.setCreatedDate(new Date());
        try {
            insert(request, connection);
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot create the sign-up request for " + emailAddress + ": " + e.getMessage(), e);
        }
        Logger.logInfo("Sign-up requested for " + emailAddress + " in org " + orgId + ".");
    }

    /**
     * Binds the org's invitation to the SecSign ID registered with it, so its link opens the onboarding of that ID
     * from now on instead of a new sign-up.
     */
    public void setInOnboarding(Long userIdId, Long inviteId, Long orgId, Connection connection)
            throws ServiceException, SQLException {
        final SignUpInvite values = new SignUpInvite();
        values.setUserIdId(userIdId);
        final SignUpInvite where = new SignUpInvite();
        where.setId(inviteId);
        where.setOrgId(orgId);
        try {
            updateMatching(values, where, connection);
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot bind sign-up invite " + inviteId + " to user " + userIdId + ": " + e.getMessage(), e);
        }
    }

    private List<SignUpInvite> findPending(Long orgId, boolean invites, Connection connection) throws ServiceException {
        if (orgId == null) {
            throw new ServiceException("Cannot find sign-up invites. OrgId is null.");
        }
        final SignUpInvite filter = new SignUpInvite();
        filter.setOrgId(orgId);
        filter.setNullAttributes("userIdId");
        final List<SignUpInvite> pending = new ArrayList<>();
        try {
            for (SignUpInvite invite : findMatching(filter, connection)) {
                if ((invite.getOtp() != null) == invites && !Long.valueOf(1L).equals(invite.getSignUpConfId())) {
                    pending.add(invite);
                }
            }
        } catch (SQLException e) {
            throw new ServiceException("Cannot find the sign-up invites of org " + orgId + ": " + e.getMessage(), e);
        }
        return pending;
    }

    /**
     * Answers the org's pending sign-up requests with the given ids by invitations: each gets a new
     * secret of the given length, the approved state 5 and the sign-up configuration (kept in
     * createdBy, which invites are read by).
     *
     * @return the invitations made; ids of other orgs or of requests already answered are skipped
     */
    public List<SignUpInvite> createInvitesForRequests(List<Long> requestIds, int otpLength, Long configId, Long userId, Long orgId,
            Connection connection) throws ServiceException, SQLException {
        final List<SignUpInvite> started = new ArrayList<>();
        for (Long requestId : requestIds) {
            final SignUpInvite request = findById(requestId, connection);
            if (request == null || !orgId.equals(request.getOrgId()) || request.getOtp() != null || request.getUserIdId() != null) {
                Logger.logWarning("SignUp request " + requestId + " is no pending request of org " + orgId + ".");
                continue;
            }
            final SignUpInvite values = new SignUpInvite();
            values.setOtp(AuthService.randomToken(OTP_ALPHABET, otpLength));
            values.setSignUpConfId(5L);
            values.setCreatedBy(configId);
            final SignUpInvite where = new SignUpInvite();
            where.setId(requestId);
            try {
                updateMatching(values, where, connection);
            } catch (DatabaseException e) {
                throw new ServiceException("Cannot approve sign-up request " + requestId + ": " + e.getMessage(), e);
            }
            request.setOtp(values.getOtp());
            request.setSignUpConfId(values.getSignUpConfId());
            request.setCreatedBy(configId);
            started.add(request);
        }
        Logger.logInfo("User " + userId + " approved " + started.size() + " sign-up requests of org " + orgId + ".");
        return started;
    }

    /**
     * For each address (email in street) the org's pending invitation of that email, or else a new
     * invitation (state 0) with a secret of the given length for the sign-up configuration.
     */
    public List<SignUpInvite> findOrCreateInvites(Collection<AddressTO> addresses, int otpLength, Long userId, Long signUpConfId, Long orgId,
            Connection connection) throws ServiceException, SQLException {
        final Map<String, SignUpInvite> pending = new HashMap<>();
        for (SignUpInvite invite : findActiveInvites(orgId, connection)) {
            pending.put(invite.getEmailAddress(), invite);
        }
        final List<SignUpInvite> invites = new ArrayList<>(addresses.size());
        for (AddressTO address : addresses) {
            SignUpInvite invite = pending.get(address.getStreet());
            if (invite == null) {
                invite = new SignUpInvite();
                invite.setOrgId(orgId);
                invite.setEmailAddress(address.getStreet());
                invite.setGivenName(address.getCity());
                invite.setLastname(address.getCountry());
                invite.setTitle(address.getZip());
                invite.setOtp(AuthService.randomToken(OTP_ALPHABET, otpLength));
                invite.setSignUpConfId(0L);
                invite.setCreatedBy(signUpConfId);
                invite.setCreatedDate(new Date());
                try {
                    insert(invite, connection);
                } catch (DatabaseException e) {
                    throw new ServiceException("Cannot create the sign-up invite for " + address.getStreet() + ": " + e.getMessage(), e);
                }
                Logger.logInfo("User " + userId + " invited " + address.getStreet() + " to sign up in org " + orgId + ".");
            }
            invites.add(invite);
        }
        return invites;
    }

    /**
     * Deletes the invite with the id.
     *
     * @throws ServiceException if there is none
     */
    public void deleteById(Long inviteId, Connection connection) throws ServiceException, SQLException {
        final SignUpInvite filter = new SignUpInvite();
        filter.setId(inviteId);
        if (deleteMatching(filter, connection) == 0) {
            throw new ServiceException("No sign-up invite with id " + inviteId + ".");
        }
    }

    /**
     * Deletes the invite with the id if it belongs to the org.
     *
     * @throws ServiceException if the org has none with that id
     */
    public void deleteByIdAndOrg(Long inviteId, Long orgId, Connection connection) throws ServiceException, SQLException {
        final SignUpInvite filter = new SignUpInvite();
        filter.setId(inviteId);
        filter.setOrgId(orgId);
        if (deleteMatching(filter, connection) == 0) {
            throw new ServiceException("No sign-up invite with id " + inviteId + " in org " + orgId + ".");
        }
    }

    public List<SignUpInvite> loadByOrgId(Long orgId, Connection connection) throws SQLException {
        final SignUpInvite filter = new SignUpInvite();
        filter.setOrgId(orgId);
        return findMatching(filter, connection);
    }

    /**
     * Writes to each invite of "from", by its key, the values of the matching "to" record; the last "to" record is
     * reused once "to" runs out.
     */
    public void updateAll(Iterator<SignUpInvite> to, Iterator<SignUpInvite> from, Connection connection)
            throws ServiceException, SQLException {
        SignUpInvite values = null;
        while (from.hasNext()) {
            values = to.hasNext() ? to.next() : values;
            final SignUpInvite where = new SignUpInvite();
            where.setId(from.next().getId());
            try {
                updateMatching(values, where, connection);
            } catch (DatabaseException e) {
                throw new ServiceException("Cannot update sign-up invite " + where.getId() + ": " + e.getMessage(), e);
            }
        }
    }
}
