/*
 * Deletes a user's contact directories and their groups within an organisation, and first clears
 * the workflow data that references each group. Directory deletion passes through
 * deleteAllGroupsOfContactDirectory into deleteGroups. For each group, deleteGroups removes the
 * workflow data and then the group. Workflow data removal deletes terminated portfolios (when
 * configured), clears the group's references and reprocesses affected signer steps. Every DAO call
 * runs on the injected connection. The order is fixed: workflow data before the group, and groups
 * before their directory.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;

@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class SignaturePortalContactDirectoryService {
  /**
   * Despite its name, this is the step signer repository; it finds portfolio IDs whose step
   * signers reference a group and matches step signers by criteria.
   */
  @Injected
  private WflPfStepSignerRepository contactDirectoryGroupService;
  /**
   * Used only to process portfolio steps again after their signer group has been removed.
   */
  @Injected
  private WorkflowService stepSignerService;
  @Injected
  private WorkflowConfigService configService;
  /**
   * Passed to every DAO call below, so all reads, clears and deletes of one call share this
   * connection.
   */
  @Injected
  private Connection connection;
  @Injected
  private ContactDirectoryService contactDirectoryRepository;
  @Injected
  private ContactDirectoryGroupService contactDirGroupRepository;
  @Injected
  private ContactDirectoryShareService contactDirectoryOwnershipService;

  /**
   * Deletes one directory after an ownership check; its groups and their workflow data go first,
   * then the directory itself.
   */
  public void deleteContactDirectory(
      Long contactDirectoryId,
      Long orgId, 
      Long userId) throws RestException {
    Objects.requireNonNull(contactDirectoryId, "ContactDirectoryService: deleteContactDirectory contactDirectoryId Cannot be null");
    Objects.requireNonNull(orgId, "ContactDirectoryService: deleteContactDirectory orgId Cannot be null");
    Objects.requireNonNull(userId, "ContactDirectoryService: deleteContactDirectory userIdId Cannot be null");

    // Ownership is checked before anything is touched, so a non-owner gets a RestException and no
    // data is changed.
    if(!contactDirectoryOwnershipService.isUserOwnerOfContactDirectory(userId, contactDirectoryId)){
      throw new RestException(
          "User " + userId + " is not allowed to delete contact directory " + contactDirectoryId + " - Only the owner is allowed to delete the directory!");
    }

    // Groups must be removed before the directory, otherwise their workflow references would
    // remain without a directory.
    deleteAllGroupsOfContactDirectory(orgId, userId, contactDirectoryId);

    contactDirectoryRepository.deleteDirectory(contactDirectoryId, orgId, userId);
  }

  /**
   * Deletes the groups of every listed directory the user owns, then removes all of the user's
   * directories in one repository call.
   */
  public void deleteAllContactDirectories(
      @NotNull Long orgId, 
      @NotNull Long userId
      ) throws RestException, DaoException {
      Objects.requireNonNull(orgId, "ContactDirectoryService: deleteAllContactDirectories orgId Cannot be null");
      Objects.requireNonNull(userId, "ContactDirectoryService: deleteAllContactDirectories userIdId Cannot be null");

      // Collecting into a set means a directory ID returned twice is handled only once.
      final Set<Long> contactDirectoriesOwnedByUser = contactDirectoryOwnershipService
          .getAllContactDirectoriesForUser(orgId, userId)
          .stream()
          .map(ContactCategoryTO::getId)
          .collect(Collectors.toSet());

      for (final Long contactDirectoryId : contactDirectoriesOwnedByUser) {
        // Directories that fail the ownership check are skipped, so this loop leaves their groups
        // untouched.
        if (!contactDirectoryOwnershipService.isUserOwnerOfContactDirectory(userId, contactDirectoryId)) {
          continue;
        }
        deleteAllGroupsOfContactDirectory(orgId, userId, contactDirectoryId);
      }

      // Runs after the group loop, so the groups of every directory owned by the user are
      // already handled.
      contactDirectoryRepository.deleteAllDirectories(orgId, userId);
    }

  /**
   * Resolves the IDs of the directory's groups that have entries and hands them to deleteGroups;
   * an empty result ends there with nothing deleted.
   */
  private final void deleteAllGroupsOfContactDirectory(
      @NotNull Long orgId,
      @NotNull Long userId,
      @NotNull Long contactDirectoryId) throws RestException {

    Objects.requireNonNull(orgId,
        "SignaturePortalContactDirectoryService: Cannot deleteAllGroupsOfContractDirectory: orgId is null");
    Objects.requireNonNull(userId,
        "SignaturePortalContactDirectoryService: Cannot deleteAllGroupsOfContractDirectory: userIdId is null");
    Objects.requireNonNull(contactDirectoryId,
        "SignaturePortalContactDirectoryService: Cannot deleteAllGroupsOfContractDirectory: contactDirectoryId is null");

    final List<Long> contactDirGroupIds = contactDirGroupRepository
        .getAllGroupsWithEntries(orgId, userId, contactDirectoryId)
        .stream()
        .map(ContactGroupTO::getId)
        .collect(Collectors.toList());

    deleteGroups(orgId, userId, contactDirGroupIds);
  }

  /**
   * Deletes the groups one at a time, clearing each group's workflow data before removing the
   * group row.
   */
  public void deleteGroups(
      @NotNull Long orgId,
      @NotNull Long userId,
      @NotNull List<Long> contactDirGroupIds) throws RestException {

    Objects.requireNonNull(orgId,
        "SignaturePortalContactDirectoryService: Cannot deleteGroups: orgId is null");
    Objects.requireNonNull(userId,
        "SignaturePortalContactDirectoryService: Cannot deleteGroups: userIdId is null");
    Objects.requireNonNull(contactDirGroupIds,
        "SignaturePortalContactDirectoryService: Cannot deleteGroups: contactDirGroupIds is null");

    // An empty list returns at once without touching workflow data or groups.
    if(contactDirGroupIds.isEmpty()){
      return;
    }

    for(final Long contactDirGroupId : contactDirGroupIds){
      try{
//        Deleting the workflow data referencing the group
        deleteWorkflowDataForContactDirectoryId(orgId, contactDirGroupId);
        
//        Deleting the groups
        contactDirGroupRepository.deleteGroups(orgId, userId, Collections.singletonList(contactDirGroupId));

      }catch(final DatabaseException | SQLException | ServiceException | DaoException e){
        // Checked failures are wrapped into RestException and end the loop, so groups after the
        // failing one are not attempted.
        throw new RestException("Error while trying to delete contact directory groups: " + e.getMessage(), e);
      }
    }
  }

  /**
   * Deletes terminated portfolios that reference the group through a portfolio observer, portfolio
   * manager or step signer. This happens only when the organisation's
   * groupDeletion_forceDeleteFinished flag is set.
   */
  private final void deleteFinishedPortfoliosReferencingContactDirGroup(
      @NotNull Long orgId,
      @NotNull Long contactDirGroupId
      ) throws DaoException, SQLException, ServiceException{

      Objects.requireNonNull(
          orgId,
          "SignaturePortalContactDirectoryService.deleteFinishedPortfoliosReferencingContactDirGroup: orgId must not be null");
      Objects.requireNonNull(
          contactDirGroupId,
          "SignaturePortalContactDirectoryService.deleteFinishedPortfoliosReferencingContactDirGroup: contactDirGroupId must not be null");

      final WorkflowConf conf = configService.buildConfig(orgId);

      // With the flag off, nothing is looked up or deleted.
      if(!conf.getBooleanValue("groupDeletion_forceDeleteFinished")){
        return;
      }

    final PortfolioMapper portfolioDao =
        DaoFactory.getDao(PortfolioMapper.class);

//    WorkflPfObserver
    final Set<Long> references = new HashSet<>();
    // The three reference sources go into one set, so a portfolio referenced as both observer and
    // signer is checked once.
    references.addAll(DaoFactory
        .getDao(WorkflPfObserverDao.class)
        .findPortfolioIdsByContactDirGroup(contactDirGroupId, connection));

//    WorkflPfManager
    references.addAll(
        DaoFactory.getDao(PfManagerService.class)
            .findPortfolioIdsByContactDirGroup(contactDirGroupId, connection));

    //    WorkflPfStepSigner
    references.addAll(contactDirectoryGroupService
        .findPortfolioIdsByContactDirGroup(contactDirGroupId));

//    Check if portfolios are finished
    final Set<Long> finishedPortfolios = new HashSet<>();
    for(final Long el : references) {
      final WorkflPortfolio portfolio = portfolioDao.getPortfolio(el, connection);
      // Missing portfolios are skipped. Example: references {5, 7} with 5 terminated and 7 running
      // yields finishedPortfolios {5}, so only 5 is deleted.
      if(portfolio != null && WorkflPfStatusDao.isTerminated(portfolio.getStatus().intValue())){
        finishedPortfolios.add(el);
      }
    }

    // Deletion runs only after every status check, so the checks never see a portfolio this method
    // has already removed.
    for(final Long el : finishedPortfolios){
      portfolioDao.deletePortfolio(el, connection);
    }
  }

  /**
   * Clears the group's references from the access, admin, observer and manager data of workflows
   * and portfolios. Each clear is done by the column name contactDirGroupId.
   */
  private final void handleReferencesOfContactDirGroup(
      @NotNull Long orgId,
      @NotNull Long contactDirGroupId
  ) throws ServiceException, SQLException, DatabaseException {

    Objects.requireNonNull(orgId,
        "SignaturePortalContactDirectoryService.handleReferencesOfContactDirGroup: orgId must not be null");
    Objects.requireNonNull(contactDirGroupId,
        "SignaturePortalContactDirectoryService.handleReferencesOfContactDirGroup: contactDirGroupId must not be null");

    final WorkflowConf conf = configService.buildConfig(orgId);

//    WorkflAccess
    DaoFactory.getDao(WorkflAccessDao.class)
        .clearReferences(contactDirGroupId,
            "contactDirGroupId",
            true,
            connection);

//    WorkflAdmin
    DaoFactory.getDao(WorkflAdminDao.class)
        .clearReferences(contactDirGroupId,
            "contactDirGroupId",
            true,
            connection);

//    WorkflowObs
    DaoFactory.getDao(WorkflowObserverDao.class)
        .clearObserverReference(contactDirGroupId,
            "contactDirGroupId",
            true,
            connection);

//    WorkflPfObserver
    DaoFactory.getDao(WorkflPfObserverDao.class)
        .clearReferences(contactDirGroupId,
            "contactDirGroupId",
            true,
            connection);

//    WorkflowManager
    DaoFactory.getDao(WorkflowManagerDao.class)
        .clearManagerReference(contactDirGroupId,
            "contactDirGroupId",
            true,
            connection);

//    WorkflPfManager
    DaoFactory.getDao(PfManagerService.class)
        .clearManagerReference(contactDirGroupId,
            "contactDirGroupId",
            true,
            connection);


    // If either flag is set, step signers bound to the group are turned into placeholders in both
    // portfolio and workflow step signers; otherwise they are left as they are.
    if(conf.getBooleanValue("groupDeletion_setPlaceholders")
            || conf.getBooleanValue("groupDeletion_forceDeleteReferences")) {

      Logger.logInfo("Trying to replace ContactDirGroup " +
          "with ID " + contactDirGroupId +
          " in WflPfStepSigner with placeholders.");
      DaoFactory.getDao(PortfolioStepSignerDao.class)
          .convertSignersToPlaceholders(contactDirGroupId, connection);

      Logger.logInfo("Trying to replace ContactDirGroup " +
          "with ID " + contactDirGroupId +
          " in WorkflStepSigner with placeholders.");
      DaoFactory.getDao(WorkflStepSignerDao.class)
        .replaceContactDirGroupSignersWithPlaceholders(contactDirGroupId,
            connection);
    }
  }


//  Removes the workflow data referencing a contact directory group.
//  Finished portfolios referencing the group are deleted if configured,
//  the references to the group are cleared, and the steps of the
//  portfolio step signers that referenced the group are processed again.
  private final void deleteWorkflowDataForContactDirectoryId(
      @NotNull Long orgId,
      @NotNull Long contactDirGroupId
      ) throws DatabaseException, ServiceException, SQLException, DaoException, RestException {

    Objects.requireNonNull(orgId,
        "deleteWorkflowDataForContactDirectoryId: orgId must not be null");
    Objects.requireNonNull(contactDirGroupId,
        "deleteWorkflowDataForContactDirectoryId: contactDirGroupId must not be null");

//    Deleting finished portfolios
    deleteFinishedPortfoliosReferencingContactDirGroup(orgId, contactDirGroupId);

//    Collecting on signer data affected by deleting group
    final WflPfStepSigner criteria = new WflPfStepSigner();
    criteria.setContactDirGroupId(contactDirGroupId);
    // The affected signers are read before handleReferencesOfContactDirGroup, since that step can
    // replace the group in step signers and a later lookup by group ID would then miss them.
    final List<WflPfStepSigner> ongoingSigners =
        contactDirectoryGroupService
            .findMatching(criteria);

//    Deleting contactDirGroup references
    handleReferencesOfContactDirGroup(orgId, contactDirGroupId);

//    Processing the steps of the affected signers again
    for(final WflPfStepSigner workflStepSigner : ongoingSigners) {
      final StepHolder segmentHolder = new StepHolder();

      final PortfolioMapper portfolioMapper =
          DaoFactory.getDao(PortfolioMapper.class);

      // The portfolio and step are loaded by the IDs stored on the signer, so each affected signer
      // drives one reprocessing of its own step.
      final WorkflPortfolio portfolio = portfolioMapper.getPortfolio(workflStepSigner.getPortfolioId(), connection);

      final WorkflPfStepMapper portfolioStepDao =
          DaoFactory.getDao(WorkflPfStepMapper.class);

      final WorkflPfStep step = portfolioStepDao.getStep(workflStepSigner.getWorkflPfStepId(), connection);
      // processStep receives the step both directly and inside a fresh StepHolder created for each
      // signer.
      segmentHolder.setStep(step);

      this.stepSignerService.processStep(portfolio, step, segmentHolder);
    }
  }

}
