package welroren.secsignerext;

import java.util.List;

import welroren.forms.bo.FormInstance;
import welroren.forms.bo.FormWorkflPfStep;

/**
 * Repository interface for form workflow portfolio steps.
 */
public interface FormWorkflPfStepRepository extends EntityDao<FormWorkflPfStep> {
  /**
   * Returns form instances, not steps, for the portfolio. Failures arrive as DaoException.
   */
  List<FormInstance> findFormInstancesByPortfolio(Long portfolioId) throws DaoException;

  /**
   * The form instances linked to the portfolio step. Failures arrive as DaoException.
   */
  List<FormInstance> getFormInstances(Long workflPfStepId) throws DaoException;
}
