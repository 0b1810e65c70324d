/*
 * Repository for FormHistory, registered for IDSERVER with request scope. It wires
 * AbstractRepository to the DaoFactory DAO for FormHistoryMetadata, creates blank FormHistory
 * objects and returns the injected connection.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.workflow.bo.FormHistory;

@ServiceComponent
  (
          type = ApplicationType.IDSERVER
          ,scope = ServiceScope.REQUEST
          ,async = false
  )
public class FormHistoryDaoImpl extends AbstractRepository<FormHistory> implements FormHistoryDao {
      
  @Injected
  private Connection connection;

  @Override
  protected BaseDao<FormHistory> getDao() {
    return DaoFactory.getDao(FormHistoryMetadata.class);
  }

  @Override
  protected FormHistory newEntity() {
    return new FormHistory();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }
}
