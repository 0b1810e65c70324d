/*
 * Repository for ExtLdapDir, registered for IDSERVER with request scope. It plugs into
 * AbstractRepository by returning the DaoFactory DAO for ExtLdapDirMetadata, a new blank entity
 * and the injected connection.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.mobile.bo.ExtLdapDir;

@ServiceComponent
  (
          type = ApplicationType.IDSERVER
          ,scope = ServiceScope.REQUEST
          ,async = false
  )
public class ExtLdapDirDaoImpl extends AbstractRepository<ExtLdapDir> implements ExtLdapDirDao {
      
  @Injected
  private Connection connection;

  @Override
  protected BaseDao<ExtLdapDir> getDao() {
    return DaoFactory.getDao(ExtLdapDirMetadata.class);
  }

  @Override
  protected ExtLdapDir newEntity() {
    return new ExtLdapDir();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }
}
