/*
 * Serves classification templates as a request-scoped repository. It supplies the
 * AbstractRepository hooks with a mapper DAO, a new DocClassTemplate and the injected connection.
 * Each query is built as a DocClassTemplate pattern and handed to findMatching, updateMatching or
 * deleteMatching.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.DocClassTemplate;

@ServiceComponent(type = ApplicationType.IDSERVER,
             scope = ServiceScope.REQUEST,
             async = false)
public class DocClassTemplateDao extends AbstractRepository<DocClassTemplate> implements DocClassTemplateRepository {

  @Injected
  private Connection connection;

  @Override
  protected BaseDao<DocClassTemplate> getDao() {
    return DaoFactory.getDao(DocClassTemplateMapper.class);
  }

  @Override
  protected DocClassTemplate newEntity() {
    return new DocClassTemplate();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }

  @Override
  public List<DocClassTemplate> findTemplatesByOrgId(@NotNull Long orgId) throws DaoException {
    // A null organisation ID fails here with NullPointerException instead of yielding a pattern
    // without an organisation filter.
    Objects.requireNonNull(orgId, "Cannot get classification template list: OrgId is null.");
    DocClassTemplate searchTemplate = new DocClassTemplate();
    searchTemplate.setOrganisationId(orgId);

    return findMatching(searchTemplate);
  }

  @Override
  public Long updateTemplate(@NotNull Long docClassId, DocClassTemplate docClassTemplate) throws DaoException {
    Objects.requireNonNull(docClassId, "Cannot update classification template: ID is null.");
    DocClassTemplate searchTemplate = new DocClassTemplate();
    searchTemplate.setId(docClassId);
    // Only the ID is set on the pattern, so the update is aimed at that one template; the Long
    // comes straight from updateMatching.
    return updateMatching(searchTemplate, docClassTemplate);
  }

  @Override
  public void deleteTemplates(Set<Long> docClassIds) throws RestException, DaoException {
    // An empty ID set is refused with status 400 before any pattern is built.
    if (CollectionUtils.isEmpty(docClassIds)) {
      throw new RestException("The provided List of IDs for deleting DocClassTemplates is empty.",
          400);
    }
    DocClassTemplate searchTemplate = new DocClassTemplate();
    try {
      // operator 12: IN condition
      searchTemplate.addCondition("docclasstemplateid", 12, docClassIds);
    } catch (DatabaseException e) {
      // BusinessObject.addCondition throws this when the pattern already holds a value for the
      // attribute under an IN operator; it is rethrown as RestException.
      throw new RestException(
          "Cannot set pattern IN condition for docClassTemplateID: " + e.getMessage(), e);
    }
    deleteMatching(searchTemplate);
  }
}
