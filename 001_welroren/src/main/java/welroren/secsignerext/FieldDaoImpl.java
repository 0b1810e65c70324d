package welroren.secsignerext;

import java.sql.Connection;

import welroren.forms.bo.Field;

/**
 * Request-scoped, non-singleton repository for Field. getConnection returns the injected
 * Connection for the base class.
 */
@ServiceDef
  (
          applicationType = ApplicationType.IDSERVER
          ,scope = ServiceScope.REQUEST
          ,singleton = false
  )
public class FieldDaoImpl  extends AbstractRepository<Field> implements FieldDao {
      
  @Injected
  private Connection connection;

  @Override
  protected BaseDao<Field> getDao() {
    return DaoFactory.create(FieldMetadata2.class);
  }

  @Override
  protected Field newEntity() {
    return new Field();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }
}
