/*
 * Request-scoped CntngntUserType repository whose overrides hand AbstractRepository the
 * CntngntUserTypeDao from DaoFactory, blank CntngntUserType instances and the injected Connection.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.mobile.bo.CntngntUserType;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = true)
public class CntngntUserTypeDbRepository extends AbstractRepository<CntngntUserType> implements
    CntngntUserTypeRepository {

  /**
   * Injected rather than constructed; getConnection returns it as is, so it is null before
   * injection.
   */
  @Injected
  private Connection connection;


  @Override
  protected BaseDao<CntngntUserType> getDao() {
    return DaoFactory.getDao(CntngntUserTypeDao.class);
  }

  @Override
  protected CntngntUserType newEntity() {
    return new CntngntUserType();
  }

  @Override
  protected Connection getConnection() {
    return this.connection;
  }

}
