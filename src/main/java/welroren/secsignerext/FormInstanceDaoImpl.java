/*
 * Request-scoped IDSERVER repository for FormInstance. It gives AbstractRepository the DAO that
 * DaoFactory returns for FormInstanceService, new blank FormInstance objects and the connection
 * injected into this instance.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.forms.bo.FormInstance;

@ServiceComponent
(
    type = ApplicationType.IDSERVER, 
    scope = ServiceScope.REQUEST, 
    async = false
)
public class FormInstanceDaoImpl extends AbstractRepository<FormInstance> implements FormInstanceDao {
      
  @Injected
  private Connection connection;
  

  @Override
  protected BaseDao<FormInstance> getDao() {
    return DaoFactory.getDao(FormInstanceService.class);
  }
  
  @Override
  protected FormInstance newEntity() {
    return new FormInstance();
  }
  
  @Override
  protected Connection getConnection(){
    return this.connection;
  }
}
