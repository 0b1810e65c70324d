package welroren.secsignerext;

import java.sql.Connection;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.DocClassTmpSgn;

/**
 * Request-scoped repository. Only the template-ID finder is added here; everything else comes from
 * AbstractRepository through DocClassTmpSgnDao.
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
}
