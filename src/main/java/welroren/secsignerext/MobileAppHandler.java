/*
 * Serves reads and updates for the app and refuses deletes; no login session is used, and each
 * call proves itself instead. Enrolment proves itself with the ID's restore code, and every other
 * call with a device secret that findDevice matches. Answers go into the inherited result map, and
 * auth service failures become status codes: 404 for an unknown ID, 401 for a wrong secret, 403
 * for another ID's session, 409 for session errors and 500 for storage errors.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.MobileDeviceType;
import welroren.mobile.bo.SecSignID;

/**
 * The requests of the SecSign ID app, which it sends over the mobile port ({@link MobileService}).
 * POST Device enrols the app as a mobile device of the SecSign ID with the ID's restore code (the
 * secsignid and restorecode of the restore link) and answers the device secret; with the secret
 * (its SHA-256 is the device hash), GET AuthSession fetches the pending authentication session of
 * the ID to show it (again, if fetched before), and POST AuthSession/&lt;id&gt; confirms
 * (confirm=true) or denies it.
 */
public class MobileAppHandler extends RestRequest {

  @Override
  protected Set<Integer> getAllowedMethods() {
    return READ_UPDATE_METHODS;
  }

  /**
   * The app has no portal session, so enrol checks the restore code and the other calls check the
   * device secret.
   */
  @Override
  protected boolean requiresLogin(final Connection connection) {
    return false;
  }

  @Override
  protected void handleRequest(final RequestContext ctx, final Connection conn) throws RestException {
    // Only the path AuthSession, in any case, can be read; anything else, including extra
    // segments, is a wrong parameter count.
    if (getParamCount() != 1 || !"AuthSession".equalsIgnoreCase(getParamAt(0))) {
      throw wrongParameterCount();
    }
    final AuthService auth = ctx.getAuthService();
    final SecSignID id = findDevice(ctx, conn).getKey();
    final AuthSessionResult latest = auth.fetchSessionResult(id.getUserName(), getOrgId3(), conn);
    try {
      // With no session result the state is NO_STATE, which fails the check below, so latest is
      // never dereferenced while null.
      final int state = latest == null ? AuthSessionStatus.NO_STATE : auth.getSessionState(latest.getAuthSession().getId(), getOrgId3()).getState();
      if (state != AuthSessionStatus.PENDING && state != AuthSessionStatus.FETCHED) {
        throw new RestException("SecSign ID '" + id.getUserName() + "' has no pending authentication session.", 404);
      }
      final AuthSession session = latest.getAuthSession();
      // Only a pending session is started; a session that was already fetched is shown again as it
      // is, so a second GET repeats the answer.
      if (state == AuthSessionStatus.PENDING) {
        auth.startSession(session.getId(), getOrgId3());
      }
      result.put("authsessionid", session.getId());
      result.put("servicename", session.getServiceName());
      result.put("serviceaddress", session.getServiceAddress());
      result.put("authsessionicondata", Base64Util.encode(session.getIconData()));
    } catch (final EmailPatternException e) {
      throw new RestException(e.getMessage(), 409, e);
    }
  }

  @Override
  protected void handleUpdate(final RequestContext ctx, final Connection conn) throws RestException, SQLException, ServiceException {
    // Enrolment needs no device secret, so it is handled before findDevice runs.
    if (getParamCount() == 1 && "Device".equalsIgnoreCase(getParamAt(0))) {
      enrol(ctx, conn);
      return;
    }
    if (getParamCount() != 2 || !"AuthSession".equalsIgnoreCase(getParamAt(0))) {
      throw wrongParameterCount();
    }
    final AuthService auth = ctx.getAuthService();
    final Map.Entry<SecSignID, MobileDevice> device = findDevice(ctx, conn);
    final long sessionId = Long.parseLong(getParamAt(1));
    try {
      // The session must belong to the same user name as the device's ID, compared without regard
      // to case; otherwise the answer is 403 and nothing changes.
      if (!device.getKey().getUserName().equalsIgnoreCase(auth.getAuthSession(sessionId, getOrgId3()).getUserName())) {
        throw new RestException("Authentication session " + sessionId + " is not one of SecSign ID '" + device.getKey().getUserName() + "'.", 403);
      }
      // Only a confirm value of true, in any case, confirms; a missing or any other value denies
      // the session.
      if (Boolean.parseBoolean(getRequestParam("confirm"))) {
        auth.authenticateSession(sessionId, getClientAddress(), device.getKey(), device.getValue(), conn);
      } else {
        auth.denyAuthSession(sessionId, getClientAddress(), getOrgId3());
      }
      result.put("authsessionid", sessionId);
      result.put("authsessionstate", auth.getSessionState(sessionId, getOrgId3()).getState());
    } catch (final EmailPatternException | DatabaseException e) {
      throw new RestException(e.getMessage(), 409, e);
    }
  }

  @Override
  protected void handleDelete(final RequestContext ctx, final Connection conn) throws RestException {
    throw methodNotAllowed();
  }

  /** Adds the app as an active device of the ID whose restore code it names; the code is used up. */
  private void enrol(final RequestContext ctx, final Connection conn) throws RestException, SQLException, ServiceException {
    final SecSignID id = findId(ctx, conn);
    final String code = getRequestParam("restorecode");
    // Enrolment needs a temporary account and a restore code that matches exactly and has not
    // expired; a null expiry date never expires.
    if (!Boolean.TRUE.equals(id.getIsTempAccount()) || code == null || !code.equals(id.getRestoreCode())
        || (id.getRestoreExpireDate() != null && id.getRestoreExpireDate().before(new Date()))) {
      throw new RestException("The restore code is not valid for SecSign ID '" + id.getUserName() + "'.", 403);
    }
    final MobileDeviceDao devices = new MobileDeviceDao(ctx, null);
    // The new index is one past the highest index in use: indexes 0 and 2 give 3, and no devices
    // give 0.
    int index = 0;
    for (final MobileDevice known : devices.getDevices(id.getId(), conn)) {
      index = Math.max(index, known.getIndex() + 1);
    }
    // The 32 random bytes go back to the app as URL-safe Base64; only their hash is put on the
    // device row.
    final String secret = Base64Util.encodeUrlSafe(RandomBytes.generate(32));
    final MobileDevice device = new MobileDevice();
    device.setSecSignIdId(id.getId());
    device.setIndex(index);
    device.setDeviceType(Long.valueOf(MobileDeviceType.ANDROID));
    device.setDeviceName(getRequestParam("devicename"));
    device.setHash(deviceHash(secret));
    device.setActive(Boolean.TRUE);
    device.setBlocked(Boolean.FALSE);
    device.setConsecAuthFailures(0);
    device.setOverallAuthFailures(0);
    try {
      devices.insert(device, conn);
      // Runs after the insert on the same connection; a failure in either step gives 500.
      ctx.getAuthService().createRestoreCode(id.getUserName(), getOrgId3(), false, false, false, null, getClientAddress(), conn);
    } catch (final DatabaseException | EmailPatternException e) {
      throw new RestException("Cannot enrol a device for SecSign ID '" + id.getUserName() + "': " + e.getMessage(), 500, e);
    }
    Logger.logInfo("Enrolled mobile device " + index + " for SecSign ID " + id.getUserName() + ".");
    result.put("deviceindex", index);
    result.put("devicesecret", secret);
  }

  /** The ID of the request with its active, unblocked device whose hash the device secret gives. */
  private Map.Entry<SecSignID, MobileDevice> findDevice(final RequestContext ctx, final Connection conn) throws RestException {
    final SecSignID id = findId(ctx, conn);
    final String secret = getRequestParam("devicesecret");
    try {
      // Without a secret the list is empty and the 401 below follows. The DAO gets the UTF-8 bytes
      // of the hex hash text and turns them back into that text to match.
      final List<MobileDevice> devices = secret == null ? List.of()
          : new MobileDeviceDao(ctx, null).findByDeviceHash(id.getId(), deviceHash(secret).getBytes(StandardCharsets.UTF_8), conn);
      // The first device that has the hash and is active and not blocked wins; if none is, the
      // request gets 401.
      for (final MobileDevice device : devices) {
        if (Boolean.TRUE.equals(device.getActive()) && !Boolean.TRUE.equals(device.getBlocked())) {
          return Map.entry(id, device);
        }
      }
    } catch (final EmailPatternException e) {
      throw new RestException(e.getMessage(), 500, e);
    }
    throw new RestException("No active device of SecSign ID '" + id.getUserName() + "' has this secret.", 401);
  }

  private SecSignID findId(final RequestContext ctx, final Connection conn) throws RestException {
    try {
      return ctx.getAuthService().findSecSignId(getRequestParam("secsignid"), getOrgId3(), true, conn);
    } catch (final EmailPatternException e) {
      // A failed lookup is answered with 404.
      throw new RestException(e.getMessage(), 404, e);
    }
  }

  private static String deviceHash(final String secret) {
    // The same hash is computed at enrolment and at lookup, so for a given secret the stored hash
    // and the searched one are equal.
    return HashUtils.toHex(HashUtils.hash(secret.getBytes(StandardCharsets.UTF_8)));
  }
}
