package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflSignerType;

public class SignerTypeDao extends BaseDao<WorkflSignerType> {

  /**
   * Only the user and group codes; the PLACEHOLDER code written by WorkflStepSignerDao is not in
   * this array.
   */
  static public Integer[] signerTypeIds = {
      SignerType.USER.getTypeCode(), SignerType.GROUP.getTypeCode()
  };

  public SignerTypeDao(RequestContext requestContext, DaoConfig daoConfig) {
    super(requestContext, daoConfig);
  }

  @Override
  protected WorkflSignerType newEntity() {
    return new WorkflSignerType();
  }

  /**
   * Retrieve all known signer types from database.
   *
   * @param connection
   * @return The list of signer types.
   * @throws SQLException
   */
  @NotNull
  public List<WorkflSignerType> listAll(Connection connection) throws SQLException {
    // No filter is applied; every row is returned.
    return findAll(connection);
  }
}
