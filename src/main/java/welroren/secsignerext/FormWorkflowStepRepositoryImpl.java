/*
 * Request-scoped repository for FormWorkflowStep rows in the signature portal with no methods of
 * its own. It only supplies AbstractRepository with FormWorkflowStepDao, new blank entities and
 * the injected request connection, so every query is an inherited one.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.forms.bo.FormWorkflowStep;

@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class FormWorkflowStepRepositoryImpl extends AbstractRepository<FormWorkflowStep>
    implements FormWorkflowStepRepository {

  @Injected
  private Connection connection;

  @Override
  protected BaseDao<FormWorkflowStep> getDao() {
    return DaoFactory.getDao(FormWorkflowStepDao.class);
  }

  @Override
  protected FormWorkflowStep newEntity() {
    return new FormWorkflowStep();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }
}
