/*
 * Request-scoped IDSERVER repository for ExternalUser. AbstractRepository gets from it the DAO
 * DaoFactory returns for ExternalUserDao2, a new blank ExternalUser, and the connection injected
 * into this instance.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.user.bo.ExternalUser;

@ServiceComponent
  (
          type = ApplicationType.IDSERVER
          ,scope = ServiceScope.REQUEST
          ,async = false
  )
public class ExternalUserDaoImpl extends AbstractRepository<ExternalUser> implements ExternalUserDao {
      
  @Injected
  private Connection connection;

  @Override
  protected BaseDao<ExternalUser> getDao() {
    return DaoFactory.getDao(ExternalUserDao2.class);
  }

  @Override
  protected ExternalUser newEntity() {
    return new ExternalUser();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }
}
