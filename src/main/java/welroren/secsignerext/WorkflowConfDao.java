/*
 * Request-scoped repository for WorkflowConf rows, whose DAO comes from
 * WorkflowConfigService.getConfigAccessor. Besides the inherited operations it deletes every row
 * of an org by passing an example with only the org id to deleteMatching.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Objects;

import welroren.workflow.bo.WorkflowConf;

/**
 * Implementation of {@link WorkflowConfRepository} based on an
 * {@link WorkflowConfigService}
 */
@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class WorkflowConfDao extends AbstractRepository<WorkflowConf> implements WorkflowConfRepository {

  @Injected
  private Connection connection;

  @Override
  protected BaseDao<WorkflowConf> getDao() {
    return WorkflowConfigService.getConfigAccessor();
  }

  @Override
  protected WorkflowConf newEntity() {
    return new WorkflowConf();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }

  /**
   * Deletes all WorkflowConf rows of the org and returns their number.
   */
  public long deleteByOrgId(Long orgId) throws ServiceException {
    WorkflowConf filter = newEntity();
    // A null orgId throws NullPointerException with message "orgId" before any delete runs.
    filter.setOrgId(Objects.requireNonNull(orgId, "orgId"));
    try {
      return deleteMatching(filter);
    } catch (DaoException e) {
      // DaoException becomes ServiceException naming the org, with the original kept as cause.
      throw new ServiceException("Cannot delete the WorkflowConf rows of org " + orgId, e);
    }
  }
}
