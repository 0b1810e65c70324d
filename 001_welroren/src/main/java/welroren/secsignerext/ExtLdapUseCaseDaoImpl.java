package welroren.secsignerext;

import java.sql.Connection;

import welroren.mobile.bo.ExtLdapUseCase;

/**
 * Request-scoped, non-singleton repository for ExtLdapUseCase. getConnection returns the injected
 * Connection for the base class to use.
 */
@ServiceDef
  (
          applicationType = ApplicationType.IDSERVER
          ,scope = ServiceScope.REQUEST
          ,singleton = false
  )
public class ExtLdapUseCaseDaoImpl  extends AbstractRepository<ExtLdapUseCase> implements ExtLdapUseCaseDao {
      
  @Injected
  private Connection connection;

  @Override
  protected BaseDao<ExtLdapUseCase> getDao() {
    return DaoFactory.create(ExtLdapUseCaseMetadata.class);
  }

  @Override
  protected ExtLdapUseCase newEntity() {
    return new ExtLdapUseCase();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }
}
