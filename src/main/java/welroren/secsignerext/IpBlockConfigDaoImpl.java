/*
 * Repository for IpBlockConfig, registered for IDSERVER with request scope. It supplies
 * AbstractRepository with the DaoFactory DAO for IpBlockConfigMetadata, a new blank IpBlockConfig
 * for each newEntity call, and the injected connection.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.user.bo.IpBlockConfig;

@ServiceComponent
  (
          type = ApplicationType.IDSERVER
          ,scope = ServiceScope.REQUEST
          ,async = false
  )
public class IpBlockConfigDaoImpl  extends AbstractRepository<IpBlockConfig> implements IpBlockConfigDao {
      
  @Injected
  private Connection connection;

  @Override
  protected BaseDao<IpBlockConfig> getDao() {
    return DaoFactory.getDao(IpBlockConfigMetadata.class);
  }

  @Override
  protected IpBlockConfig newEntity() {
    return new IpBlockConfig();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }
}
