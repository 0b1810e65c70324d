/*
 * A session created for a UserId rather than through a login. It starts logged out with a
 * 60-second timeout, reports type 19, uses the same cookie name as ExternalUserSession and does
 * nothing on initialisation.
 */
package welroren.secsignerext;

import java.sql.Connection;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.UserId;

/**
 * <p>
 * Session with a {@link UserId} attached to it.
 * </p>
 */
public class UserIdSession extends ServerSession {
  protected UserIdSession(final @NotNull UserId userId, final @NotNull Long orgId) {
    super(userId, orgId);
    this.loggedIn = false;
    this.timeoutSeconds = 60L;
  }

  @Override
  public boolean isSecretSignAllowed() {
    // Secret signing is allowed only when the session carries a user id.
    return getUserId() != null;
  }

  @Override
  public int getSessionType() {
    return 19;
  }

  @Override
  protected String getSessionCookieName() {
    return "secsign-server-session-id";
  }

  @Override
  protected void initSession(final Connection dbCon) {
  }

}
