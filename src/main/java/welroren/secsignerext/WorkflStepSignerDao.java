package welroren.secsignerext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.ContactDirEntry;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowStep;

public class WorkflStepSignerDao extends BaseDao<WorkflStepSigner> {

  /**
   * Each name is looked up as the setter "signer" + name, and its value is read from the map key
   * with or without that prefix.
   */
  public static final String[] personFieldNames = {
      "name", "title", "firstname", "middlename", "lastname", "company", "birthdate", "birthplace", "nationality",
      "address1", "address2", "city", "zipcode", "state", "country", "department", "position"
  };

  public WorkflStepSignerDao(RequestContext requestContext, DaoConfig daoConfig) {
    super(requestContext, daoConfig);
  }

  @Override
  protected WorkflStepSigner newEntity() {
    return new WorkflStepSigner();
  }

  /**
   * @param step - Step whose signers are listed
   * @param connection - The SQL connection to use for the database operation
   */
  @NotNull
  public List<WorkflStepSigner> listByStep(WorkflowStep step, Connection connection) throws ServiceException, SQLException {
    if (step == null) {
      // A null step is reported as a ServiceException, not a NullPointerException.
      throw new ServiceException("Cannot get workflow step signer for workflow step id. Workflow step id is null.");
    }

    WorkflStepSigner example = new WorkflStepSigner();
    example.setWorkflowStepId(step.getId());
    return findMatching(example, connection);
  }

  public List<WorkflStepSigner> listByStepAndSigner(Long stepId, Long signerId, Connection connection) throws SQLException, ServiceException {
    WorkflStepSigner example = new WorkflStepSigner();
    example.setSignerTypeId(signerId);
    return listByWorkflowStep(stepId, example, connection);
  }

  /**
   * Join by example with WorkflowStep's workflowstepid == signers workflowstepid
   */
  private List<WorkflStepSigner> listByWorkflowStep(Long workflowstepid, WorkflStepSigner example, Connection connection) throws ServiceException, SQLException {
    // next tie the workflow step's ID to the workflow step signer
    WorkflowStep checkWorkflowStep = new WorkflowStep();
    checkWorkflowStep.setId(1L);

    WorkflowStep secondExample3 = new WorkflowStep();
    secondExample3.setTemplateId(workflowstepid);
    // Per the method Javadoc, this nested example joins on workflowStepId. The ordering by
    // workflowIndex belongs to that joined step.
    secondExample3.setParent(checkWorkflowStep);
    secondExample3.setTableName("WorkflowStep"); // Rename table
    secondExample3.setOrderBy("workflowIndex ASC");
    // A null example matches every signer of the step.
    if (example == null) {
      example = new WorkflStepSigner();
    }
    try {
      example.addCondition("workflowStepId", 12, secondExample3);
    } catch (DatabaseException e) {
      throw new ServiceException("Cannot set QBE pattern for workflowStepId for table WorkflStepSigner", e);
    }
    return findMatching(example, connection);
  }

  public List<WorkflStepSigner> listByStepIds(Collection<Long> workflowStepIds, Connection connection) throws SQLException, ServiceException {
    // next tie the workflow step's ID to the workflow step signer
    WorkflowStep checkWorkflowStep = new WorkflowStep();
    checkWorkflowStep.setId(1L);

    WorkflowStep secondExample3 = new WorkflowStep();
    secondExample3.setParent(checkWorkflowStep);
    secondExample3.setTableName("WorkflowStep"); // Rename table
    secondExample3.setOrderBy("workflowIndex ASC");
    // An empty or null collection returns early, so no IN pattern with an empty list is ever
    // built.
    if (CollectionUtils.isEmpty(workflowStepIds)) {
      return Collections.emptyList();
    }
    WorkflStepSigner example = new WorkflStepSigner();
    try {
      example.addCondition("workflowStepId", 12, workflowStepIds);
    } catch (DatabaseException e) {
      throw new ServiceException("Cannot set QBE pattern for workflowStepId for table WorkflStepSigner", e);
    }
    return findMatching(example, connection);
  }

  /**
   * Turns all WorkflStepSigner using the given user ID into placeholders.
   *
   * @param userId ID of the user to remove/to turn the WorkflStepSigners into placeholders.
   * @param connection The SQL connection to use for the database operation.
   */
  public void replaceUserSignersWithPlaceholders(@NotNull Long userId, Connection connection) throws ServiceException, SQLException, DatabaseException {
    Objects.requireNonNull(userId, "Cannot turn WorkflStepSigner referencing UserID into a placeholder. Given UserIDID must not be null.");
    WorkflStepSigner example = new WorkflStepSigner();
    example.setUserIdId(userId);
    // Each match goes through turnIntoPlaceholder, which throws unless exactly one row matches its
    // step and user. A throw midway leaves the rows already updated on this connection as they
    // are.
    for (WorkflStepSigner workflStepSigner: findMatching(example, connection)) {
      replaceLocalSignerWithPlaceholder(workflStepSigner.getWorkflowStepId(), userId, connection);
    }
  }

  /**
   * Turns all WorkflStepSigner using the given groupId into placeholders.
   *
   * @param groupId ID of the group to remove/to turn the WorkflStepSigners into placeholders.
   * @param isUserGroup If true, the <code>groupId</code> will be seen as a user group ID. If false, a group ID.
   * @param connection The SQL connection to use for the database operation.
   */
  public void replaceGroupSignersWithPlaceholders(@NotNull Long groupId, Boolean isUserGroup, Connection connection) throws ServiceException, SQLException, DatabaseException {
    Objects.requireNonNull(groupId, "Cannot turn WorkflStepSigner referencing Group into a placeholder. Given GroupID must not be null.");
    WorkflStepSigner example = new WorkflStepSigner();
    // A null isUserGroup is treated like false.
    if (Boolean.TRUE.equals(isUserGroup)) {
      example.setUserGroupId(groupId);
    } else {
      example.setGenericUserGroupId(groupId);
    }
    for (WorkflStepSigner workflStepSigner: findMatching(example, connection)) {
      // A group signer may have no user ID, so the signer is matched by its own row ID.
      WorkflStepSigner signerFilter = new WorkflStepSigner();
      signerFilter.setId(workflStepSigner.getId());
      turnIntoPlaceholder(signerFilter, connection);
    }
  }

  public void replaceContactDirGroupSignersWithPlaceholders(@NotNull Long contactDirGroupId, Connection connection) throws ServiceException, SQLException, DatabaseException {
    Objects.requireNonNull(contactDirGroupId, "Cannot turn WorkflStepSigner referencing ContactDirGroup into a placeholder. Given ContactDirGroupID must not be null.");
    WorkflStepSigner example = new WorkflStepSigner();
    example.setContactDirGroupId(contactDirGroupId);

    // The group members are read once, before the loop, and each signer is matched against this
    // snapshot.
    List<ContactDirEntry> informationAboutContactDirGroupMembers = DaoFactory.getDao(ContactDirectoryEntryDao.class).listByDirectoryId(contactDirGroupId, connection);

    for (WorkflStepSigner workflStepSigner: findMatching(example, connection)) {
      if (workflStepSigner.getUserIdId() != null &&
          informationAboutContactDirGroupMembers.stream().anyMatch(contactDirEntry -> workflStepSigner.getUserIdId().equals(contactDirEntry.getUserIdId()))) {
        // Signer matches an entry of the contact dir group: handle it as a local signer.
        replaceLocalSignerWithPlaceholder(workflStepSigner.getWorkflowStepId(), workflStepSigner.getUserIdId(), connection);
      } else {
        // Signers without a matching member are treated as external. A null external username makes
        // replaceExternalSignerWithPlaceholder throw NullPointerException.
        replaceExternalSignerWithPlaceholder(workflStepSigner.getWorkflowStepId(), workflStepSigner.getExternalUsername(), connection);
      }
    }
  }

  /**
   * Turns all WorkflStepSigners of a given workflowStepId that use the given user ID into a placeholder.
   *
   * @param workflowStepId WorkflowStepId of WorkflStepSigner entries to turn into placeholders.
   * @param userId ID of users to remove/to turn the WorkflStepSigners into placeholders.
   * @param connection The SQL connection to use for the database operation.
   */
  public void replaceLocalSignerWithPlaceholder(@NotNull  Long workflowStepId, @NotNull Long userId, Connection connection) throws ServiceException, SQLException, DatabaseException {
    Objects.requireNonNull(workflowStepId, "Cannot turn local WorkflStepSigner into a placeholder. Given workflowStepID must not be null.");
    Objects.requireNonNull(userId, "Cannot turn local WorkflStepSigner into a placeholder. Given userIDID must not be null.");
    WorkflStepSigner example = new WorkflStepSigner();
    example.setWorkflowStepId(workflowStepId);
    example.setUserIdId(userId);
    turnIntoPlaceholder(example, connection);
  }

  public void replaceExternalSignerWithPlaceholder(@NotNull Long workflowStepId, @NotNull String username, Connection connection) throws ServiceException, SQLException, DatabaseException {
    Objects.requireNonNull(workflowStepId, "Cannot turn external WorkflStepSigner into a placeholder. Given workflowStepID must not be null.");
    Objects.requireNonNull(username, "Cannot turn external WorkflStepSigner into a placeholder. Given username must not be null.");
    WorkflStepSigner example = new WorkflStepSigner();
    example.setWorkflowStepId(workflowStepId);
    example.setExternalUsername(username);
    turnIntoPlaceholder(example, connection);
  }

  /**
   * Helper to set all fields concerning the actual person etc. of a WorkflStepSigner to null.
   * @param workflStepSignerFilter
   * @param connection
   * @throws DatabaseException
   * @throws SQLException
   * @throws ServiceException
   */
  private void turnIntoPlaceholder(@NotNull WorkflStepSigner workflStepSignerFilter, Connection connection) throws ServiceException, SQLException, DatabaseException {
    Objects.requireNonNull(workflStepSignerFilter, "Cannot turn WorkflStepSigner into a placeholder. Given WorkflStepSigner must not be null.");
    List<WorkflStepSigner> results = findMatching(workflStepSignerFilter, connection);
    // Zero or several matches both abort before anything is changed.
    if (results.size() != 1) {
      throw new ServiceException("Cannot turn WorkflStepSigner into a placeholder. Expected to find exactly one WorkflStepSigner, but found " + results.size() + " entries.");
    }

    WorkflStepSigner placeholderSigner = results.get(0);

    // The type becomes the PLACEHOLDER code from SignerType, a value outside
    // SignerTypeDao.signerTypeIds.
    placeholderSigner.setSignerTypeId(Long.valueOf(SignerType.PLACEHOLDER.getTypeCode()));
    placeholderSigner.setSignerType((Long)null);
    placeholderSigner.setSignerName("Placeholder");
    placeholderSigner.setFirstName("");
    placeholderSigner.setLastName("");
    placeholderSigner.setCompanyName("");
    placeholderSigner.setUserIdId((Long)null);
    placeholderSigner.setGenericUserGroupId((Long)null);
    placeholderSigner.setExternalUsername((String)null);
    placeholderSigner.setSecSignId((String)null);
    placeholderSigner.setUserGroupId((Long)null);
    placeholderSigner.setContactDirGroupId((Long)null);
    placeholderSigner.setEmailAddress(null);
    placeholderSigner.setSalutation((String)null);
    placeholderSigner.setMobilePhoneNr(null);
    placeholderSigner.setExternal(false);
    placeholderSigner.setDelegate(false);
    placeholderSigner.setSubstitute(false);
    placeholderSigner.setPlaceholder(true);
    placeholderSigner.setSoftkey((Boolean)null);
    placeholderSigner.setIsReplaced((Boolean)null);
    placeholderSigner.setDepartment(null);
    placeholderSigner.setPosition(null);
    placeholderSigner.setProcurationId((Long) null);
    placeholderSigner.setLanguage(null);
    placeholderSigner.setContactEmailAddress(null);
    placeholderSigner.setStreet(null);
    placeholderSigner.setSignerUrl(null);
    placeholderSigner.setSelectedAttributes(placeholderSigner.defAttributes());

    // The same filter that was just checked to match exactly one row is passed to update.
    updateMatching(placeholderSigner, workflStepSignerFilter, connection);
  }

  /**
   * Sets a WorkflStepSigner entry's person fields from a given data map.
   *
   * @param data The data to set the person fields. Person field names are recognized with or without a "signer" prefix for the parameter keys.
   * @param workflStepSigner The WorkflStepSigner to set the fields for. If NULL, a new instance of WorkflStepSigner will be created.
   * @return Instance of WorkflStepSigner with updated person data fields.
   */
  public static WorkflStepSigner fillSignerFromMap(Map<String, Object> data, WorkflStepSigner workflStepSigner) {
    // The map is applied to the given instance in place, or to a new one when null is passed.
    if (workflStepSigner == null) {
      workflStepSigner = new WorkflStepSigner();
    }
    Map<String, Method> setterMethods = BaseDao.getSetterMethods(workflStepSigner);

    for (String personFieldName: personFieldNames) {
      Method setter = setterMethods.get("signer" + personFieldName);
      // Names with no matching setter are skipped without notice.
      if (setter != null) {
        String paramValue = MapUtils.getFirstValue(data, new String[]{personFieldName, "signer" + personFieldName});
        if (paramValue != null) {
          try {
            Class<?> fieldClass = setter.getParameterTypes()[0];
            setter.invoke(workflStepSigner, ObjectUtils.convert(paramValue, fieldClass));
          } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            Logger.logStackTraceWithMessage(e, "Cannot set person data field value '" + personFieldName + "': " + e.getMessage());
          }
        }
      }
    }
    // The street is only read from the key "street", without "signer" prefix.
    String streetName = MapUtils.getFirstValue(data, new String[]{"street"});
    if (streetName != null) {
      workflStepSigner.setStreet(streetName);
    }
    return workflStepSigner;
  }
}
