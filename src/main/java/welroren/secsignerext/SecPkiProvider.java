package welroren.secsignerext;

import java.sql.Connection;

/**
 * Interface for classes allowing to retrieve instances of classes.
 */
public interface SecPkiProvider extends ProcessorProvider {
  /**
   * @return the TLS client factory.
   */
  public TlsClientFactory getTlsClientFactory(Connection connection);

  /**
   * @return whether a sign request that failed at one SecPKI server is sent again to the next one.
   */
  public boolean isReassignEnabled();

  /**
   * @return whether the requests are distributed round robin over the SecPKI servers.
   */
  public boolean isRoundRobinEnabled();
}
