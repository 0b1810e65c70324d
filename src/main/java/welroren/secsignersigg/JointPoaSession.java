/*
 * Holds the server-side state of a joint POA authentication, in which several people get auth
 * sessions for one transaction and two confirmations are enough. A short term token is bound once
 * and fixes the session lifetime. A long term token is bound once and later handed out as adapted
 * copies. computeJointState polls every auth session and decides whether the transaction is
 * denied, authenticated, invalid or pending, caching only the final outcomes. It also collects the
 * confirmers' person ids for buildLongTermToken, cancels the untouched sessions and notifies their
 * owners by info push.
 */
package welroren.secsignersigg;

import welroren.secsignerext.DateUtils;

import welroren.secsignerext.RestException;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.ExtPersonData;
import welroren.secsignerext.Logger;
import welroren.secsignerext.RequestContext;
import welroren.secsignerext.AuthService;
import welroren.secsignerext.AuthSession;
import welroren.secsignerext.AuthSessionStatus;
import welroren.secsignerext.EmailPatternException;
import welroren.secsignerext.JwtClaims;
import welroren.secsignerext.PasswordService;
import welroren.secsignerext.ServerSession;

public class JointPoaSession extends ServerSession {

    /**
     * Bound once by bindShortTermToken. Its exp and iat claims set the lifetime, and getNonce and
     * getExpiry read its nonce and exp.
     */
    private JwtClaims shortTermToken;
    /**
     * Bound once; buildLongTermToken hands out only the result of copy(), never this instance.
     */
    private JwtClaims longTermToken;
    /**
     * One auth session per participant; setAuthSessions stamps the org id onto each of them.
     */
    private List<AuthSession> authSessions;
    /**
     * Null until computeJointState reaches state 3, 4 or 8. After that, the value is returned
     * without polling again.
     */
    private Integer jointState;
    /**
     * Filled in confirmation order when the joint state becomes 3; buildLongTermToken consumes it
     * from the front.
     */
    private List<String> personIds;

    public JointPoaSession(final String sessionId, final String secSignIdServerUrl,
                           final InetAddress remoteAddress, final String agent,
                           final Long iat) {
        super(sessionId, secSignIdServerUrl, remoteAddress, agent, iat);
    }

    @Override
    public int getSessionType() {
        return 8;
    }

    /**
     * A second bind throws, so the first token and the lifetime derived from it cannot be
     * replaced.
     */
    public void bindShortTermToken(JwtClaims stToken) throws RestException {
        if (shortTermToken != null) {
            throw new RestException("Cannot bind the short term token payload "
                    + "to session. A short term token payload "
                    + "already exists!");
        } else {
            shortTermToken = stToken;
            // lifetime is exp minus iat, both parsed from their text: iat 1000 and exp 1300 give
            // 300. A missing claim makes parseLong throw NumberFormatException on the text null.
            lifetime = Long.parseLong(
                    String.valueOf(shortTermToken.getClaim("exp")))
                    - Long.parseLong(String.valueOf(shortTermToken.getClaim("iat")));
        }
    }

    public JwtClaims getShortTermToken() {
        return shortTermToken == null ? null : shortTermToken.copy();
    }

    public String getNonce() {
        if (shortTermToken != null
                && shortTermToken.getClaim("nonce") != null) {
            return String.valueOf(shortTermToken.getClaim("nonce"));
        }
        return null;
    }

    /**
     * Returns 0 when no token or no exp claim is present, and also after resetShortTermExpiry.
     */
    public long getExpiry() {
        if (shortTermToken != null
                && shortTermToken.getClaim("exp") != null) {
            return Long.parseLong(
                    String.valueOf(shortTermToken.getClaim("exp")));
        }
        return 0;
    }

    /**
     * Sets exp to 0 on the bound token, while lifetime stays as it was computed at bind time. Does
     * nothing when no token is bound.
     */
    public void resetShortTermExpiry() {
        if (shortTermToken != null) {
            shortTermToken.setExpiration(Long.valueOf(0L));
        }
    }

    public void bindLongTermToken(JwtClaims ltToken) throws RestException {
        if (longTermToken != null) {
            throw new RestException("Cannot bind the long term token payload "
                    + "to session. A long term token payload "
                    + "already exists!");
        } else {
            longTermToken = ltToken;
        }
    }

    /**
     * Returns null when no long term token was bound. Otherwise it works on a copy, so the bound
     * token keeps its original claims.
     */
    public JwtClaims buildLongTermToken(boolean withNextConfirmer) {
        if (longTermToken == null) {
            return null;
        }

        JwtClaims aLongTermToken = longTermToken.copy();
        if (withNextConfirmer) {
            // exp here holds the token's validity span, which is moved to start now. iat 100 and
            // exp 700 give a span of 600, so at now 5000 the copy gets iat 5000 and exp 5600.
            final long exp = Long.parseLong(String.valueOf(aLongTermToken.getClaim("exp"))) -
                    Long.parseLong(String.valueOf(aLongTermToken.getClaim("iat")));
            final long now = System.currentTimeMillis() / 1000L;
            aLongTermToken.setIssuedAt(Long.valueOf(now));
            aLongTermToken.setExpiration(Long.valueOf(now + exp));
        }

        // add the person ids of the confirmers: the first one as personId, the rest as additionalPersonIds
        if (withNextConfirmer && personIds != null && !personIds.isEmpty()) {
            aLongTermToken.setClaim("personId", personIds.get(0));
            personIds.remove(0);
            aLongTermToken.setClaim("additionalPersonIds", personIds);
        }
        return aLongTermToken;
    }

    public List<AuthSession> getAuthSessions() {
        return authSessions;
    }

    /**
     * The list must not be null, since it is iterated right away; each entry gets this session's
     * org id.
     */
    public void setAuthSessions(List<AuthSession> authSessions) {
        this.authSessions = authSessions;
        for (AuthSession authSession : this.authSessions) {
            authSession.setOrgId(getOrgId());
        }
    }

    public boolean hasAuthSessions() {
        return getAuthSessions() != null && !getAuthSessions().isEmpty();
    }

    @Override
    public AuthSession getAuthSession() {
        // The first participant's auth session stands for the whole joint session; with none, the
        // superclass decides.
        if (hasAuthSessions()) {
            return getAuthSessions().get(0);
        }
        return super.getAuthSession();
    }

    /**
     * Returns the state of a joint authentication.<br/>
     * <ul>
     * <li><i>at least 1 person has denied the poa</i> -> the transaction
     * is denied and the joint auth session state is set to 4.</li>
     * <li><i>at least 2 persons have confirmed the poa</i> -> the transaction is
     * authenticated and the joint auth session state is set to 3.</li>
     * <li><i>more error states than participants minus 2</i> -> the
     * transaction is invalid and the joint auth session state is set to 8.</li>
     * <li><i>otherwise</i> -> the transaction is pending (1)</li>
     * </ul>
     * In the first three cases all auth sessions that were neither confirmed nor denied are canceled.
     *
     * @return a <code>int</code> containing the state of this POA transaction.
     * @throws RestException is thrown when the state of at least one of the involved authentication sessions
     *                      couldn't be requested.
     */
    public synchronized int computeJointState(Connection psdCon)
            throws RestException {
        Logger.debug("Checking joint auth session state for PSD2 Server Session " + getSessionId());

        // Calls on one instance run one at a time. A cached final state is returned without asking
        // the auth service, while pending (1) is never cached, so each call queries again.
        if (jointState != null) {
            Logger.debug("joint auth session state was already set to " + AuthSessionStatus.getStateName(jointState));
            return jointState;
        }

        AuthService svc = RequestContext.current().getAuthService();
        int confirmed = 0;
        int denied = 0;
        int error = 0;
        // Confirmed sessions feed the person id lookup. notTouched collects every session that was
        // neither confirmed nor denied, and these are cancelled once the outcome is final.
        List<AuthSession> confirmedSessions = new LinkedList<AuthSession>();
        List<AuthSession> notTouched = new LinkedList<AuthSession>();

        String secsignId;
        AuthSessionStatus authSessionState;
        // The auth sessions must be set before this runs, since the loop iterates them without a
        // null check.
        for (AuthSession authSession : getAuthSessions()) {
            try {
                // An EmailPatternException from any state fetch ends the whole evaluation as a
                // RestException.
                authSessionState = svc.fetchState(authSession.getId(), getSessionId(), getOrgId());
            } catch (EmailPatternException e) {
                throw new RestException("Could not get the authsession state for the session "
                        + authSession.getId() + ": " + e.getMessage(), e);
            }
            secsignId = authSessionState.getUserName();
            Logger.debug("Got auth session state " + AuthSessionStatus.getStateName(authSessionState.getState())
                    + " '" + authSessionState.getState() + "' of auth session '"
                    + authSession.getId() + "' for SecSign ID user '" + secsignId + "'.");
            if (authSessionState.getState() == 3) {
                confirmed++;
                confirmedSessions.add(authSession);
            } else if (authSessionState.getState() == 4) {
                denied++;
            } else {
                notTouched.add(authSession);
                // States 1 and 7 leave a session untouched without counting it as an error; every
                // other state apart from 3 and 4 counts as an error.
                if (authSessionState.getState() != 7
                        && authSessionState.getState() != 1) {
                    error++;
                }
            }
        }
        int state;
        // Denial is checked first, so a single denial beats any number of confirmations: two
        // confirmations and one denial give 4.
        if (denied >= 1) {
            state = 4;
            jointState = state;
            Logger.debug("This is a JointPOA with " + denied + " denials out of "
                    + getAuthSessions().size() + " participants "
                    + "-> The transaction is denied.");
        } else {
            if (confirmed >= 2) {
                state = 3;
                jointState = state;
                Logger.debug("This is a JointPOA with " + confirmed
                        + " confirmations out of " + getAuthSessions().size()
                        + " participants " + "-> The transaction is authenticated.");
            } else if (error > (getAuthSessions().size() - 2)) {
                state = 8;
                jointState = state;
                Logger.debug("This is a JointPOA with " + error
                        + " error states out of " + getAuthSessions().size()
                        + " participants. Confirmation not possible anymore "
                        + "-> The transaction is invalid.");
            } else {
                Logger.debug("This is a JointPOA with " + confirmed
                        + " confirmations and " + denied
                        + " denials out of " + getAuthSessions().size()
                        + " participants " + "-> The transaction is pending.");
                state = 1;
            }
        }

        if (state == 3) {
            // Person ids are looked up only for the authenticated outcome, one per confirmed
            // session in polling order. Any lookup failure is rethrown as a RestException naming
            // the confirmer.
            personIds = new LinkedList<String>();
            PasswordService secSignIdLookup = new PasswordService(RequestContext.current(), null);
            for (AuthSession confirmedSession : confirmedSessions) {
                try {
                    ExtPersonData secSignPersonData = secSignIdLookup.getExtPersonDataForSecSignId(confirmedSession.getUserName(),
                            getOrgId(),
                            14L, psdCon);
                    personIds.add(secSignPersonData.getContent());
                } catch (Exception e) {
                    throw new RestException(
                            "Could not get the personId of the confirmer SecSign ID"
                                    + confirmedSession.getUserName() + ": " + e.getMessage(), e);
                }
            }
        }

        // For a denied or authenticated outcome, each untouched session is cancelled and its
        // SecSign ID is collected. A failure at any of them aborts with a RestException.
        if (state == 3 || state == 4) {

            // gather the secsignids of all participants that neither confirmed nor denied
            final List<SecSignID> nonPartipicantIds = new LinkedList<>();
            // cancel all auth sessions that are not touched by any party
            for (AuthSession authSession : notTouched) {
                try {
                    final SecSignID participant = svc.findSecSignId(authSession.getUserName(),
                            authSession.getOrgId(), true, psdCon);
                    nonPartipicantIds.add(participant);
                    svc.cancelAuthSession(authSession.getId(), null, "SecSign ID REST",
                            getOrgId(), psdCon);
                } catch (Exception e) {
                    throw new RestException("Can't cancel AuthSession " + authSession.getId()
                            + " because it does not exist", e);
                }
            }
            // Push failures are only logged, so the computed state is still returned.
            try {
                // inform the non-participants by an info push notification
                sendPushToNonParticipants(nonPartipicantIds, psdCon);
            } catch (Exception e) {
                Logger.error(e, "Can't send push notification to non-participants of jointPOA");
            }
        }

        // An invalid outcome also cancels the untouched sessions, but sends no push.
        if (state == 8) {
            for (AuthSession authSession : notTouched) {
                try {
                    svc.cancelAuthSession(authSession.getId(), null, "SecSign ID REST",
                            getOrgId(), psdCon);
                } catch (Exception e) {
                    throw new RestException("Can't cancel AuthSession " + authSession.getId()
                            + " because it does not exist", e);
                }
            }
        }

        return state;
    }

    /**
     * Tells each given SecSign ID's devices that the factor was authorized by someone else. Each
     * device token is used at most once per SecSign ID, and the push queue is chosen by device
     * type.
     */
    private static void sendPushToNonParticipants(final List<SecSignID> noParticipantSecSignIds, final Connection psdCon)
            throws EmailPatternException, SQLException {
        final AuthService svc = RequestContext.current().getAuthService();
        // All notifications of one call share an expiry set 300 seconds ahead.
        final Date expire = DateUtils.secondsFromNow(300);
        for (final SecSignID secSignID : noParticipantSecSignIds) {
            final MobileDevice[] mobileDeviceIds = svc.getMobileDevices(secSignID, (Long) null, psdCon);
            // A SecSign ID without a device array is skipped. The token set is built per SecSign
            // ID, so a token shared by two IDs is notified twice.
            if (null != mobileDeviceIds) {
                // notify each device token only once
                final Set<Object> notifiedTokens = new HashSet<>();
                for (final MobileDevice dev : mobileDeviceIds) {
                    final int deviceType = dev.getDeviceType().intValue();
                    final long mobileDevId = dev.getIndex();
                    String text = "The requested 2nd factor was authorized by another person in meantime.";
                    // The language de, in any letter case, gets the German text; every other
                    // language gets English.
                    if ("de".equalsIgnoreCase(dev.getLanguage())) {
                        text = "Der angeforderte 2. Faktor wurde zwischenzeitlich von einer anderen Person autorisiert.";
                    }
                    final InfoPushNotification infoPushNotification = new InfoPushNotification(
                            secSignID,
                            mobileDevId, expire, text);
                    // A null token is logged and skipped before the duplicate check.
                    if (dev.getDeviceToken() == null) {
                        Logger.warn("Didn't send info push notification for " + secSignID
                                + " because the devicetoken is null (deviceType=" + deviceType
                                + ", mobDeviceIndex=" + mobileDevId + ")");
                    } else if (notifiedTokens.contains(dev.getDeviceToken())) {
                        Logger.warn("Didn't send info push notification for " + secSignID
                                + " because the devicetoken already received a notification (deviceType=" + deviceType
                                + ", mobDeviceIndex=" + mobileDevId + ")");
                    } else {
                        // add the push notification containing the message and authsession to the correct push service
                        if (deviceType == 1) {
                            Logger.info("Adding info push notification to iOS APS queue. (SecSignID="
                                    + secSignID + ", mobDeviceIndex=" + mobileDevId + ")");
                            svc.getIosPushQueue().enqueue(infoPushNotification);
                        } else if (deviceType == 3) {
                            Logger.info("Adding info push notification to OS X APS queue. (SecSignID="
                                    + secSignID + ", mobDeviceIndex=" + mobileDevId + ")");
                            svc.getOsxPushQueue().enqueue(infoPushNotification);
                        } else if (deviceType == 2) {
                            Logger.info("Adding info push notification to GCM queue. (SecSignID="
                                    + secSignID + ", mobDeviceIndex=" + mobileDevId + ")");
                            svc.getGcmPushQueue().enqueue(infoPushNotification);
                        }
                    }
                    // The token is recorded after every device, including a null token and one
                    // whose type matched no queue. A later device with the same token is then
                    // skipped as already notified.
                    notifiedTokens.add(dev.getDeviceToken());
                }
            }
        }
    }

}
