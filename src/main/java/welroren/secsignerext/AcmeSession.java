package welroren.secsignerext;

import java.net.InetAddress;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.UserId;

/**
 * Session of an ACME client account, authenticated by its JWS key for one request.
 */
public class AcmeSession extends UserIdSession {
  private final InetAddress clientAddress;

  public AcmeSession(final @NotNull UserId userId, final InetAddress clientAddress) {
    super(userId, userId.getOrgId());
    this.clientAddress = clientAddress;
    this.loggedIn = true;
  }

  @Override
  public InetAddress getClientAddress() {
    return clientAddress;
  }
}
