package welroren.secsignerext;

import java.sql.Connection;

/**
 * Provides the chain validator that checks certificates for an organization.
 */
public interface ProcessorProvider {
  /**
   * @return the chain validator of the organization's trusted certificates.
   */
  public ChainValidator getProcessor(Long orgId, Connection connection);
}
