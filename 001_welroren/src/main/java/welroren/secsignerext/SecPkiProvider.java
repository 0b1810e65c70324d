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
}
