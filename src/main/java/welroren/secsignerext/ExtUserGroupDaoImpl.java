/*
 * Repository for ExtUserGroup, registered for IDSERVER with request scope. It supplies
 * AbstractRepository with the DaoFactory DAO for ExtUserGroupMapper, fresh blank ExtUserGroup
 * objects and the per-instance injected connection.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.mobile.bo.ExtUserGroup;

@ServiceComponent
  (
          type = ApplicationType.IDSERVER
          ,scope = ServiceScope.REQUEST
          ,async = false
  )
public class ExtUserGroupDaoImpl extends AbstractRepository<ExtUserGroup> implements ExtUserGroupDao {
      
  @Injected
  private Connection connection;

  @Override
  protected BaseDao<ExtUserGroup> getDao() {
    return DaoFactory.getDao(ExtUserGroupMapper.class);
  }

  @Override
  protected ExtUserGroup newEntity() {
    return new ExtUserGroup();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }
}
