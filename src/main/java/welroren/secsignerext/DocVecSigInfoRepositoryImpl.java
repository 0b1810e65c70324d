/*
 * Request-scoped repository for DocVecSigInfo rows that wires AbstractRepository to
 * DocVecSigInfoDao and the request connection. It adds a lookup by document vector, an update by
 * id and a bulk delete by ids, each built as a match pattern on a fresh DocVecSigInfo.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.DocVecSigInfo;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class DocVecSigInfoRepositoryImpl extends AbstractRepository<DocVecSigInfo> implements  DocVecSigInfoRepository{
  @Injected
  private Connection connection;

  @Override
  protected BaseDao<DocVecSigInfo> getDao() {
    return DaoFactory.getDao(DocVecSigInfoDao.class);
  }

  @Override
  protected DocVecSigInfo newEntity() {
    return new DocVecSigInfo();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }

  @Override
  public List<DocVecSigInfo> findSigInfos(Long docVectorId) throws DaoException {
    // Only the document vector id is set, so every signature info row of that vector matches.
    DocVecSigInfo pattern = new DocVecSigInfo();
    pattern.setDocVectorId(docVectorId);
    return findMatching(pattern);
  }

  @Override
  public long updateSigInfo(@NotNull Long docVecSigInfoId, @NotNull DocVecSigInfo updatedValues)
      throws DaoException {
    Objects.requireNonNull(docVecSigInfoId, "Target ID must not be null.");
    Objects.requireNonNull(updatedValues, "Update object must not be null.");
    DocVecSigInfo clazz = new DocVecSigInfo();
    clazz.setId(docVecSigInfoId);
    // Returns the row count reported by updateMatching for the id-only pattern.
    return updateMatching(clazz, updatedValues);
  }

  @Override
  public long deleteSigInfos(@NotNull Set<Long> docVecSigInfoIds) throws DaoException, RestException {
    // An empty set is refused with status 400 before the database is touched, which also keeps an
    // empty IN list out of the query.
    if (CollectionUtils.isEmpty(docVecSigInfoIds)) {
      throw new RestException("The provided List of IDs for deleting DocVecSigInfos is empty.", 400);
    }

    DocVecSigInfo docVecSigInfo = new DocVecSigInfo();

    try {
      // 12 is the IN operator
      docVecSigInfo.addCondition("docVecSigInfoID", 12, docVecSigInfoIds);
    } catch (DatabaseException exc) {
      throw new RestException("Cannot set pattern IN condition for docVecSigInfoID: " + exc.getMessage(), exc);
    }
    return deleteMatching(docVecSigInfo);
  }
}
