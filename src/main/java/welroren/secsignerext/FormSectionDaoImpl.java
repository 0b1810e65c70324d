/*
 * Request-scoped IDSERVER repository for FormSection. It wires AbstractRepository to the
 * DaoFactory DAO for FormSectionMetadata, creates blank FormSection objects and hands out the
 * connection injected into this instance.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.forms.bo.FormSection;

@ServiceComponent
  (
          type = ApplicationType.IDSERVER
          ,scope = ServiceScope.REQUEST
          ,async = false
  )
public class FormSectionDaoImpl  extends AbstractRepository<FormSection> implements FormSectionDao {
      
  @Injected
  private Connection connection;

  @Override
  protected BaseDao<FormSection> getDao() {
    return DaoFactory.getDao(FormSectionMetadata.class);
  }

  @Override
  protected FormSection newEntity() {
    return new FormSection();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }
}
