/*
 * Repository for FormSectionComp, registered for IDSERVER with request scope. AbstractRepository
 * gets from it the DaoFactory DAO for FormSectionCompMetadata, a fresh FormSectionComp for each
 * newEntity call, and the injected connection.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.forms.bo.FormSectionComp;

@ServiceComponent
  (
          type = ApplicationType.IDSERVER
          ,scope = ServiceScope.REQUEST
          ,async = false
  )
public class FormSectionCompDaoImpl extends AbstractRepository<FormSectionComp> implements FormSectionCompDao {
      
  @Injected
  private Connection connection;

  @Override
  protected BaseDao<FormSectionComp> getDao() {
    return DaoFactory.getDao(FormSectionCompMetadata.class);
  }

  @Override
  protected FormSectionComp newEntity() {
    return new FormSectionComp();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }
}
