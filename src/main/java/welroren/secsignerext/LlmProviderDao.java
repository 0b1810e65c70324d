package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import welroren.ai.bo.LlmProvider;

/**
 * DAO für Operationen auf dem LLM-Anbieter (LlmProvider).
 */
public class LlmProviderDao extends BaseDao<LlmProvider> {

  /**
   * Erzeugt die Proxyklasse.
   *
   * @param a_requestContext Der Kontext, in dem der Service ausgeführt wird.
   * @param a_daoConfig      Die Konfiguration, die beschreibt, wie der Service technisch ausgeführt werden soll.
   */
  public LlmProviderDao(RequestContext a_requestContext, DaoConfig a_daoConfig) {
    // Context and configuration go unchanged to BaseDao.
    super(a_requestContext, a_daoConfig);
  }

  /**
   * Creates a new LlmProvider instance.
   *
   * @return A new LlmProvider instance.
   */
  @Override
  protected LlmProvider newEntity() {
    // A fresh, empty LlmProvider for BaseDao to fill.
    return new LlmProvider();
  }

  /**
   * Deletes all rows of the org.
   *
   * @return the number of rows deleted
   */
  public long deleteByOrgId(Long orgId, Connection connection) throws ServiceException, SQLException {
    LlmProvider filter = new LlmProvider();
    filter.setOrgId(Objects.requireNonNull(orgId, "orgId"));
    return deleteMatching(filter, connection);
  }
}
