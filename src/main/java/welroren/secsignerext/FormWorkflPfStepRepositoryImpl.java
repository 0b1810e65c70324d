/*
 * Request-scoped repository for FormWorkflPfStep link rows in the signature portal. Besides the
 * inherited finders, it reads FormInstance rows through FormInstanceService on the same injected
 * connection, either by portfolio or through the link rows of one portfolio step. Both reads turn
 * SQLException and DatabaseException into DaoException.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.forms.bo.FormInstance;
import welroren.forms.bo.FormWorkflPfStep;

/**
 * Repository for form workflow portfolio steps.
 */
@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class FormWorkflPfStepRepositoryImpl extends AbstractRepository<FormWorkflPfStep> implements FormWorkflPfStepRepository {

  @Injected
  private Connection connection;

  @Override
  protected BaseDao<FormWorkflPfStep> getDao() {
    return DaoFactory.getDao(FormWorkflPfStepMapper.class);
  }

  @Override
  protected FormWorkflPfStep newEntity() {
    return new FormWorkflPfStep();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }

  @Override
  public List<FormInstance> findFormInstancesByPortfolio(Long portfolioId) throws DaoException {
    // The service is fetched from DaoFactory on each call and is passed this request's connection,
    // so the read uses the same connection as the repository's own queries.
    FormInstanceService formInstanceService = DaoFactory.getDao(FormInstanceService.class);
    try {
      return formInstanceService.findByPortfolioId(portfolioId, connection);
    } catch (SQLException | DatabaseException e) {
      throw new DaoException("Error while getting form instance for portfolio " + portfolioId, e);
    }
  }

  /**
   * The form instances a FormWorkflPfStep record links to the step, read like
   * FormInstanceService.findByPortfolioId on the same request connection.
   */
  @Override
  public List<FormInstance> getFormInstances(Long workflPfStepId) throws DaoException {
    FormWorkflPfStep links = new FormWorkflPfStep();
    links.setWorkflPfStepId(workflPfStepId);
    // Limiting the link pattern's select attributes to formInstanceId makes it yield only those
    // ids. That pattern is then passed as the value of the operator-12 condition on the instances.
    links.setSelectAttributes(new String[] { "formInstanceId" });
    FormInstance pattern = new FormInstance();
    try {
      pattern.addCondition("formInstanceId", 12, links);
      return DaoFactory.getDao(FormInstanceService.class).findMatching(pattern, connection);
    } catch (SQLException | DatabaseException e) {
      throw new DaoException("Error while getting form instances for portfolio step " + workflPfStepId, e);
    }
  }
}
