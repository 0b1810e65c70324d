package welroren.secsignerext;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.DocClassTemplate;
import welroren.workflow.bo.DocClassTmpSgn;

/**
 * Request-scoped repository. The template-ID finder and the save and delete of a template's signer
 * rows are added here; everything else comes from AbstractRepository through DocClassTmpSgnDao.
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class DocClassTmpSgnRepositoryImpl extends AbstractRepository<DocClassTmpSgn> implements DocClassTmpSgnRepository {

  @Injected
  private Connection connection;

  @Override
  protected BaseDao<DocClassTmpSgn> getDao() {
    return DaoFactory.getDao(DocClassTmpSgnDao.class);
  }

  @Override
  protected DocClassTmpSgn newEntity() {
    return new DocClassTmpSgn();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }

  @NotNull
  @Override
  public List<DocClassTmpSgn> getSignersByTemplateId(@NotNull Long docClassTemplateId) throws DaoException {
    Objects.requireNonNull(docClassTemplateId, "Cannot get signers for classification template: docClassTemplateId is null.");
    // The pattern carries only the template ID, so findMatching returns every signer row for that
    // template.
    DocClassTmpSgn clazz = new DocClassTmpSgn();
    clazz.setDocClassTempId(docClassTemplateId);
    return findMatching(clazz);
  }

  @Override
  public void saveSigners(@NotNull DocClassTemplate docClassTemplate, @NotNull Long orgId) throws RestException {
    // Each signer goes to the template's row of the same signer name and type, or is inserted where
    // the template has none, so a signer stored already keeps its one row.
    List<DocClassTmpSgn> rows = new ArrayList<>();
    for (DocClassTmpSgn signer : docClassTemplate.getSigners()) {
      signer.setDocClassTempId(docClassTemplate.getId());
      DocClassTmpSgn row = new DocClassTmpSgn();
      row.setDocClassTempId(docClassTemplate.getId());
      row.setSignerName(signer.getSignerName());
      row.setSignerType(signer.getSignerType());
      rows.add(row);
    }
    try {
      syncAll(docClassTemplate.getSigners(), rows);
    } catch (DaoException e) {
      throw new RestException("Error saving the signers of the classification template " + docClassTemplate.getId() + " of org " + orgId + ": " + e.getMessage(), e);
    }
  }

  @Override
  public void deleteByTemplates(@NotNull Set<Long> docClassTemplateIds) throws RestException {
    // Deletes the signer rows of every template whose id is in the set.
    DocClassTmpSgn pattern = new DocClassTmpSgn();
    try {
      // operator 12: IN condition
      pattern.addCondition("docclasstempid", 12, docClassTemplateIds);
      deleteMatching(pattern);
    } catch (DatabaseException | DaoException e) {
      throw new RestException("Error deleting the signers of the classification templates " + docClassTemplateIds + ": " + e.getMessage(), e);
    }
  }
}
