/*
 * Request-scoped IDSERVER repository for FormFieldValue. AbstractRepository receives from it the
 * DaoFactory DAO for FormFieldValueMetadata, a fresh FormFieldValue for each newEntity call, and
 * the connection injected into this instance.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.forms.bo.FormFieldValue;

@ServiceComponent
  (
          type = ApplicationType.IDSERVER
          ,scope = ServiceScope.REQUEST
          ,async = false
  )
public class FormFieldValueDaoImpl extends AbstractRepository<FormFieldValue> implements FormFieldValueDao {
      
  @Injected
  private Connection connection;

  @Override
  protected BaseDao<FormFieldValue> getDao() {
    return DaoFactory.getDao(FormFieldValueMetadata.class);
  }

  @Override
  protected FormFieldValue newEntity() {
    return new FormFieldValue();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }
}
