/*
 * Request-scoped repository for DocClassTmpAuSgPo rows. Beyond the AbstractRepository hooks
 * (mapper DAO, new entity, injected connection), it looks up the rows of one classification
 * template through a pattern.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.DocClassTmpAuSgPo;

@ServiceComponent(type = ApplicationType.IDSERVER,
             scope = ServiceScope.REQUEST,
             async = false)
public class DocClassTmpAuSgPoDao extends AbstractRepository<DocClassTmpAuSgPo> implements DocClassTmpAuSgPoService {
  @Injected
  private Connection connection;

  @Override
  protected BaseDao<DocClassTmpAuSgPo> getDao() {
    return DaoFactory.getDao(DocClassTmpAuSgPoMapper.class);
  }

  @Override
  protected DocClassTmpAuSgPo newEntity() {
    return new DocClassTmpAuSgPo();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }

  @NotNull
  @Override
  public List<DocClassTmpAuSgPo> findSignersByTemplateId(@NotNull Long docClassTemplateId) throws DaoException {
    // A null template ID is rejected up front. Otherwise a pattern with only the template ID set
    // goes to findMatching, and its list is returned as is.
    Objects.requireNonNull(docClassTemplateId,
        "Cannot get signers for classification template: docClassTemplateId is null.");
    DocClassTmpAuSgPo docClassTmpAuSgPo = new DocClassTmpAuSgPo();
    docClassTmpAuSgPo.setDocClassTempId(docClassTemplateId);
    return findMatching(docClassTmpAuSgPo);
  }
}
