/*
 * Request-scoped IDSERVER repository for ExtLdapUseCase. AbstractRepository gets its DAO from
 * DaoFactory for ExtLdapUseCaseMetadata, new entities from the no-argument constructor, and the
 * connection injected into this instance.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.mobile.bo.ExtLdapUseCase;

@ServiceComponent
  (
          type = ApplicationType.IDSERVER
          ,scope = ServiceScope.REQUEST
          ,async = false
  )
public class ExtLdapUseCaseDaoImpl  extends AbstractRepository<ExtLdapUseCase> implements ExtLdapUseCaseDao {
      
  @Injected
  private Connection connection;

  @Override
  protected BaseDao<ExtLdapUseCase> getDao() {
    return DaoFactory.getDao(ExtLdapUseCaseMetadata.class);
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
