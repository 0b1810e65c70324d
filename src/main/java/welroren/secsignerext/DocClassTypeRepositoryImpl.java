/*
 * Request-scoped repository for DocClassType rows. It gives AbstractRepository its DAO, a
 * blank-entity factory and the injected request connection. It adds two lookups built as
 * query-by-example patterns, where the fields set on a fresh DocClassType become the match
 * criteria for the inherited finders.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.DocClassType;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class DocClassTypeRepositoryImpl extends AbstractRepository<DocClassType> implements DocClassTypeRepository {

  @Injected
  private Connection connection;

  @Override
  protected BaseDao<DocClassType> getDao() {
    return DaoFactory.getDao(DocClassTypeDao.class);
  }

  @Override
  protected DocClassType newEntity() {
    return new DocClassType();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }

  @Override
  public List<DocClassType> findTypesByOrgId(@NotNull Long orgId) throws DaoException {
    Objects.requireNonNull(orgId, "Cannot get classification type by ID. OrgId is null.");
    // Only the organisation id is set, so every classification type of that org matches.
    DocClassType clazz = new DocClassType();
    clazz.setOrganisationId(orgId);
    return findMatching(clazz);
  }

  @Override
  public DocClassType findTypeByName(@NotNull String typeName, @NotNull Long orgId) throws DaoException {
    Objects.requireNonNull(typeName, "Cannot get classification type by typeName. TypeName is null.");
    Objects.requireNonNull(orgId, "Cannot get classification type by ID. OrgId is null.");
    // Name and org are matched together, and findFirstMatching returns a single row, so if an org
    // held two types of the same name only one of them comes back.
    DocClassType clazz = new DocClassType();
    clazz.setTypeName(typeName);
    clazz.setOrganisationId(orgId);
    return findFirstMatching(clazz);
  }
}
