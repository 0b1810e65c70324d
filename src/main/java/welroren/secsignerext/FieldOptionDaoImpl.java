/*
 * Request-scoped IDSERVER repository for FieldOption. It wires AbstractRepository to the
 * DaoFactory DAO for FieldOptionMetadata, creates blank FieldOption objects on request, and hands
 * out the connection injected into this instance.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.forms.bo.FieldOption;

@ServiceComponent
  (
          type = ApplicationType.IDSERVER
          ,scope = ServiceScope.REQUEST
          ,async = false
  )
public class FieldOptionDaoImpl  extends AbstractRepository<FieldOption> implements FieldOptionDao {
      
  @Injected
  private Connection connection;

  @Override
  protected BaseDao<FieldOption> getDao() {
    return DaoFactory.getDao(FieldOptionMetadata.class);
  }

  @Override
  protected FieldOption newEntity() {
    return new FieldOption();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }
}
