/*
 * Repository for Form, registered for IDSERVER with request scope. It supplies AbstractRepository
 * with the DaoFactory DAO for FormMapper, new blank Form objects and the injected connection.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.forms.bo.Form;

@ServiceComponent
  (
          type = ApplicationType.IDSERVER
          ,scope = ServiceScope.REQUEST
          ,async = false
  )
public class FormDaoImpl extends AbstractRepository<Form> implements FormDao {
      
  @Injected
  private Connection connection;

  @Override
  protected BaseDao<Form> getDao() {
    return DaoFactory.getDao(FormMapper.class);
  }

  @Override
  protected Form newEntity() {
    return new Form();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }
}
