/*
 * Request-scoped repository for DocTypePrompt rows. The three overrides give AbstractRepository
 * its DAO, blank entities and the injected request connection. Each public method fills a fresh
 * DocTypePrompt as a match pattern for the inherited find, update or delete calls. Every pattern
 * also carries orgId, so a prompt id or class type id only matches within the given organisation.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.DocTypePrompt;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class DocTypePromptRepositoryImpl extends AbstractRepository<DocTypePrompt> implements DocTypePromptRepository {

  @Injected
  private Connection connection;

  @Override
  protected BaseDao<DocTypePrompt> getDao() {
    return DaoFactory.getDao(DocTypePromptDao.class);
  }

  @Override
  protected DocTypePrompt newEntity() {
    return new DocTypePrompt();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }

  @Override
  @NotNull
  public DocTypePrompt findPromptById(@NotNull Long promptId, @NotNull Long orgId) throws DaoException {
    Objects.requireNonNull(promptId, "Cannot get document type prompts by ID. DocTypePromptId is null.");
    Objects.requireNonNull(orgId, "Cannot get document type prompts by ID. OrgId is null.");
    // Id and org form the pattern together, and findUnique expects one match for that pair.
    DocTypePrompt clazz = new DocTypePrompt();
    clazz.setId(promptId);
    clazz.setOrgId(orgId);
    return findUnique(clazz);
  }

  @Override
  public List<DocTypePrompt> findPromptsByOrgId(@NotNull Long orgId) throws DaoException {
    Objects.requireNonNull(orgId, "Cannot get document type prompts by ID. OrgId is null.");
    DocTypePrompt clazz = new DocTypePrompt();
    clazz.setOrgId(orgId);
    return findMatching(clazz);
  }

  @Override
  public List<DocTypePrompt> findPromptsByClassTypeAndOrg(@NotNull Long docClassTypeId,
                                                             @NotNull Long orgId) throws DaoException {
    Objects.requireNonNull(docClassTypeId, "Cannot get document type prompts by ID. DocClassTypeId is null.");
    Objects.requireNonNull(orgId, "Cannot get document type prompts by ID. OrgId is null.");
    // The class type id is matched together with orgId, so prompts with the same type id in
    // another org are left out.
    DocTypePrompt clazz = new DocTypePrompt();
    clazz.setDocClassTypeId(docClassTypeId);
    clazz.setOrgId(orgId);
    return findMatching(clazz);
  }

  @Override
  public void updatePrompt(@NotNull Long promptId, @NotNull DocTypePrompt updatedValues, @NotNull Long orgId)
      throws DaoException {
    Objects.requireNonNull(promptId, "Cannot update document type prompts. DocTypePromptId is null.");
    Objects.requireNonNull(updatedValues, "Cannot update document type prompts. UpdatedValues are null.");
    Objects.requireNonNull(orgId, "Cannot get document type prompts by ID. OrgId is null.");
    // The pattern picks the prompt by id and org, and updateMatching applies the field values
    // carried by updatedValues to the matched row.
    DocTypePrompt clazz = new DocTypePrompt();
    clazz.setId(promptId);
    clazz.setOrgId(orgId);
    updateMatching(clazz, updatedValues);
  }

  @Override
  public void deletePromptsByIds(@NotNull Collection<Long> promptIds, @NotNull Long orgId) throws RestException,
                                                                                                   DaoException {
    Objects.requireNonNull(orgId, "Cannot get document type prompts by ID. OrgId is null.");
    // An empty id collection is rejected before any pattern is built, so no delete runs without an
    // id restriction.
    if (CollectionUtils.isEmpty(promptIds)) {
      throw new RestException("The provided document prompt IDs is null or empty.");
    }
    DocTypePrompt docSigPos = new DocTypePrompt();
    // The IN list of prompt ids and the org id both restrict the delete. Only a DatabaseException
    // from building the condition becomes a RestException; a DaoException from deleteMatching
    // reaches the caller unchanged.
    try {
      // 12 is the IN operator
      docSigPos.addCondition("doctypepromptid", 12, promptIds);
      docSigPos.setOrgId(orgId);
    } catch (DatabaseException exc) {
      throw new RestException("Cannot set pattern IN condition for autoSigPosID: " + exc.getMessage(), exc);
    }
    deleteMatching(docSigPos);
  }

}
