/*
 * Repository for Field, registered for IDSERVER with request scope. It gives AbstractRepository
 * the DaoFactory DAO for FieldMetadata2, new blank Field objects and the injected connection.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.forms.bo.Field;

@ServiceComponent
  (
          type = ApplicationType.IDSERVER
          ,scope = ServiceScope.REQUEST
          ,async = false
  )
public class FieldDaoImpl  extends AbstractRepository<Field> implements FieldDao {
      
  @Injected
  private Connection connection;

  @Override
  protected BaseDao<Field> getDao() {
    return DaoFactory.getDao(FieldMetadata2.class);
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
