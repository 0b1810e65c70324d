package welroren.secsignerext;

import java.sql.Connection;

import welroren.forms.bo.FormFieldValue;

/**
 * Request-scoped, non-singleton repository for FormFieldValue. getConnection returns the injected
 * Connection for the base class to use.
 */
@ServiceDef
  (
          applicationType = ApplicationType.IDSERVER
          ,scope = ServiceScope.REQUEST
          ,singleton = false
  )
public class FormFieldValueDaoImpl extends AbstractRepository<FormFieldValue> implements FormFieldValueDao {
      
  @Injected
  private Connection connection;

  @Override
  protected BaseDao<FormFieldValue> getDao() {
    return DaoFactory.create(FormFieldValueMetadata.class);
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
