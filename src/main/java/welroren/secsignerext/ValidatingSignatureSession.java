/*
 * Specializes the external signature session for validation, reporting its own session type,
 * secret length and cookie name in place of the parent's.
 */
package welroren.secsignerext;

import java.net.InetAddress;

public class ValidatingSignatureSession extends ExternalSignatureSession {

  public ValidatingSignatureSession(String sessionId, InetAddress clientAddress, String clientHost, Long hashId)
        throws RestException {

    // The session ID doubles as the secret, so it must be non-null, and getHashId is computed from
    // it rather than from the hashId argument.
    super(sessionId, sessionId, clientAddress, clientHost, hashId);
  }

  /** Type 10, which PublicSignatureValidatorPage and WorkflowAccessChecker test for. */
  @Override
  public int getSessionType() {
    return 10;
  }

  @Override
  public int getSecretLength() {
    return 10;
  }

  @Override
  protected String getSessionCookieName() {
    return "secsign-server-spextval-session-id";
  }
}
