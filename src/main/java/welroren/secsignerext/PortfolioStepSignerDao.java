package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflStepSigner;

/**
 * Dao implementation for the WflPfStepSigner table.
 */
public class PortfolioStepSignerDao extends BaseDao<WflPfStepSigner> {

    /**
     * Joins a list of signer names, separated by ", ", and returns that combined string.
     * 
     * @param signers A list of signers to join.
     * @return The joined string, if list is not null. Null otherwise.
     */
    public static String joinSignerNames(final List<WflPfStepSigner> signers) {
        // Null input gives null and an empty list gives an empty string. Two signers named X and Y
        // give "X, Y".
        if (signers == null) {
            return null;
        }
        return signers.stream().map(WorkflStepSigner::getDisplayName).collect(Collectors.joining(", "));
    }

    /**
     * Constructor of the PortfolioStepSignerDao DAO.
     * 
     * @param requestContext the request Context needed for the base Dao
     * @param daoConfig the daoConfig needed for the base Dao
     */
    public PortfolioStepSignerDao(final RequestContext requestContext, final DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected WflPfStepSigner newEntity() {
        return new WflPfStepSigner();
    }

    @NotNull
    public List<WflPfStepSigner> getStepSigners(final Long stepId, final Long orgId, final Connection ignoredConn) throws ServiceException {
        try {
            // The connection argument is not used, because the signers come from the step signer
            // service. Its DaoException or RestException is wrapped together with the step id.
            // the service finds the signers by portfolio (the second argument of all callers); those of the step are kept
            return ServiceLocator.getInstance().getService(WorkflowStepSignerService.class).getStepSigners(orgId).stream()
                    .filter(signer -> Objects.equals(stepId, signer.getWorkflPfStepId())).collect(Collectors.toList());
        }
        catch (RestException e) {
            throw new ServiceException("Error while getting step signers for step " + stepId, e);
        }
    }

    /**
     * Checks if WflPfStepSigner with given step id has an external as signer.
     *
     * @param stepId The portfolio step to check.
     * @param orgId The id of the workflow portfolio the step belongs to.
     *
     * @param conn The Connection to use for the Operation
     * @return True if there is a external signer on this workflow portfolio step, False else.
     * @throws ServiceException if one of the given Ids is null
     * @throws SQLException if a database access error occurs
     */
    public boolean hasExternalSigner(final Long stepId, final Long orgId, final Connection conn)
            throws ServiceException, SQLException {

        // Null ids raise ServiceException rather than NullPointerException.
        if (stepId == null) {
            throw new ServiceException("Cannot check if workflow portfolio step has external signer. Workflow portfolio step id is null.");
        }
        if (orgId == null) {
            throw new ServiceException("Cannot check if workflow portfolio step has external signer. Workflow portfolio id is null.");
        }

        final WflPfStepSigner qbe = new WflPfStepSigner();
        qbe.setWorkflPfStepId(stepId);
        qbe.setPortfolioId(orgId);
        // The count ignores the active flag, so an inactive external signer also makes this true.
        // getExternalSigner below looks only at active ones.
        qbe.setSignerTypeId(Long.valueOf(SignerType.EXTERNAL_SIGNER.getTypeCode()));

        return countMatching(qbe, conn) > 0;

    }

    /**
     * Searches for a potential external signer attached to the given workflow portfolio step.
     *
     * @param stepId     The portfolio step to search the signer for.
     * @param orgId The id of the workflow portfolio the step belongs to.
     * @param conn       the Connection to use
     * @return the signer object itself if an external signer was found that is attached to the given step, {@code null} otherwise.
     * @throws ServiceException     if one of the given ids is null.
     * @throws SQLException         if some database error occurs.
     */
    public WflPfStepSigner getExternalSigner(final Long stepId, final Long orgId, final Connection conn)
            throws ServiceException, SQLException {

        if (stepId == null) {
            throw new ServiceException("Cannot get workflow portfolio step external signer. Workflow portfolio step id is null.");
        }
        if (orgId == null) {
            throw new ServiceException("Cannot get if workflow portfolio step external signer. Workflow portfolio id is null.");
        }

        final WflPfStepSigner qbe = new WflPfStepSigner();
        qbe.setWorkflPfStepId(stepId);
        qbe.setPortfolioId(orgId);
        // Only active external signers qualify here.
        qbe.setActive(Boolean.TRUE);
        qbe.setSignerTypeId(Long.valueOf(SignerType.EXTERNAL_SIGNER.getTypeCode()));

        final List<WflPfStepSigner> signers = findMatching(qbe, conn);

        if (CollectionUtils.isEmpty(signers)) {
            return null;
        }

        // If several signers match, the first one in the order returned by listByExample is used.
        return signers.get(0);
    }

    /**
     * Gets the workflow step signer, that references the given secret. The secret is to identify an external workflow signer.
     *
     * @param secret   The secret to search for.
     * @param conn     the Connection to use
     * @throws SQLException     if a database access error occurs
     * @throws ServiceException if the given secret is null or more than one signer matches it.
     * @return The WflPfStepSigner that matches the the given external signer secret. <code>null</code> if none is found.
     */
    public WflPfStepSigner getExternalSignerBySecret(final String secret, final Connection conn) throws SQLException, ServiceException {
        if (secret == null) {
            throw new ServiceException("Cannot get workflow portfolio step signer for external signer secret. The secret is null.");
        }
        final WflPfStepSigner sampleSigner = new WflPfStepSigner();
        sampleSigner.setSecret(secret);
        // The secret lookup is limited to external signers and does not filter on the active flag.
        sampleSigner.setSignerTypeId(Long.valueOf(SignerType.EXTERNAL_SIGNER.getTypeCode()));
        List<WflPfStepSigner> signersOfStep = findMatching(sampleSigner, conn);
        if (signersOfStep.isEmpty()) {
            return null;
        }
        // A secret must identify at most one signer. None gives null, and two or more throw.
        if (signersOfStep.size() != 1) {
            throw new ServiceException("Found " + signersOfStep.size() + " workflow portfolio step signer for secret '" + secret + "'. Must be exactly 1!");
        }
        return signersOfStep.get(0);
    }

    /**
     * Gets all step signers of the inactive steps found for the given id.
     *
     * @param workflowStepId the id to look up the steps with.
     * @param conn the Connection to use
     * @throws SQLException when some database problems occurs.
     * @throws ServiceException when the QBE pattern cannot be set.
     * @return a list of all step-signers that belong to the found steps.
     */
    @NotNull
    public List<WflPfStepSigner> getSignersByStep(final Long workflowStepId, final Connection conn)
            throws SQLException, ServiceException {

        // The signer pattern is empty, so the result is restricted only by the step sub query
        // built in queryStepSigners.
        return queryStepSigners(workflowStepId, new WflPfStepSigner(), conn);

    }

    /**
     * Searches for all signer entitys that match with the given id and step id.
     * Fetches the information in a single DB-Statement to avoid performance-problems caused by multiple statements within a loop.
     *
     * @param workflowStepId the id to look up the steps with.
     * @param stepId the ID of the step to restrict the result to.
     * @param conn the Connection to use
     * @throws SQLException when some database problems occurs.
     * @throws ServiceException when the QBE pattern cannot be set.
     * @return a list of all step-signers that belong the given step.
     */
    @NotNull
    public List<WflPfStepSigner> getSignersByStepAndSignerRef(final Long workflowStepId, final Long stepId, final Connection conn)
            throws SQLException, ServiceException {

        final WflPfStepSigner stepSigner = new WflPfStepSigner();
        // queryStepSigners moves this step id into the step sub query and clears it on this
        // object.
        stepSigner.setWorkflPfStepId(stepId);

        return queryStepSigners(workflowStepId, stepSigner, conn);

    }

    /**
     * Queries the WflPfStepSigner table for a certain portfolio and a given step-signer QBE pattern.
     *
     * @param workflowStepId the id to look up the inactive steps with.
     * @param stepSignerQBE the QBE object to use. May not be <code>null</code>. May only contain attributes of the WflPfStepSigner table.
     * @param conn the {@link Connection} to use.
     * @return A List of WflPfStepSigner objects that belong to the found steps and match the given QBE object.
     * @throws ServiceException Thrown, if setting the QBE pattern fails.
     * @throws SQLException Thrown, if a database error occurs.
     */
    @NotNull
    private final List<WflPfStepSigner> queryStepSigners(final Long workflowStepId, @NotNull final WflPfStepSigner stepSignerQBE, final Connection conn)
            throws ServiceException, SQLException {
        // The step pattern selects inactive steps whose portfolio id equals workflowStepId,
        // ordered by workflowIndex. The signer pattern is then tied to those steps through its
        // workflPfStepId condition.
        final WorkflPfStep superParent = new WorkflPfStep();
        superParent.setId(1L);
        final WorkflPfStep qbeWorkflPfStep = new WorkflPfStep();
        qbeWorkflPfStep.setWorkflPortfolioId(workflowStepId);
        qbeWorkflPfStep.setActive(Boolean.FALSE);
        qbeWorkflPfStep.setParent(superParent);
        qbeWorkflPfStep.setTableName("WorkflPfStep");
        qbeWorkflPfStep.addOrderBy("workflowIndex ASC");

        // A step id on the signer pattern moves into the step sub query
        if (stepSignerQBE.getWorkflPfStepId() != null) {
            qbeWorkflPfStep.setId(stepSignerQBE.getWorkflPfStepId());
        }

        try {
            // The step id is cleared so that it restricts only through the sub query and not also
            // as a plain column match. This changes the caller's pattern object.
            stepSignerQBE.setWorkflPfStepId(null);
            stepSignerQBE.addCondition("workflPfStepId", 12, qbeWorkflPfStep);
        }
        catch (final DatabaseException e) {
            throw new ServiceException("Cannot set QBE pattern for workflPfStepId for table WorkflPfStepSigner", e);
        }

        return findMatching(stepSignerQBE, conn);
    }

    /**
     * Counts the workflow step signers of the inactive steps found for the given id.
     *
     * @param workflowStepId the id to look up the steps with.
     * @param connection the Connection to use
     * @throws SQLException when some database problems occurs.
     * @throws ServiceException when the QBE pattern cannot be set.
     * @return The number of WflPfStepSigner objects that belong to the found steps.
     */
    public long countStepSignersByStep(final Long workflowStepId, final Connection connection)
            throws ServiceException, SQLException {

        // This uses the same inactive-step pattern as queryStepSigners, but without ordering,
        // since only a count is returned.
        final WorkflPfStep superParent = new WorkflPfStep();
        superParent.setId(1L);
        final WorkflPfStep qbeWorkflPfStep = new WorkflPfStep();
        qbeWorkflPfStep.setWorkflPortfolioId(workflowStepId);
        qbeWorkflPfStep.setActive(Boolean.FALSE);
        qbeWorkflPfStep.setParent(superParent);
        qbeWorkflPfStep.setTableName("WorkflPfStep");

        final WflPfStepSigner wflPfStepSigner = new WflPfStepSigner();
        try {
            wflPfStepSigner.addCondition("workflPfStepId", 12, qbeWorkflPfStep);
        }
        catch (final DatabaseException e) {
            throw new ServiceException("Cannot set QBE pattern for workflPfStepId for table WorkflPfStepSigner", e);
        }

        return countMatching(wflPfStepSigner, connection);
    }

    /**
     * Checks if the given step of the portfolio has any other signers that are not placeholders.
     * @param workflStep the step to check
     * @param connection the connection to use
     * @return  true if the given step has signers that are not placeholders.
     *             otherwise false
     * @throws SQLException if a database error occurs.
     */
    public boolean hasNonPlaceholderSigner(final WorkflPfStep workflStep, final Connection connection) throws SQLException {

        final WflPfStepSigner template = new WflPfStepSigner();
        template.setPortfolioId(workflStep.getWorkflPortfolioId());
        template.setWorkflPfStepId(workflStep.getId());

        // A signer counts if its type code differs from the placeholder code. A signer with a null
        // type id makes intValue throw NullPointerException.
        return findMatching(template, connection).stream().anyMatch(signer -> signer.getSignerTypeId().intValue() != SignerType.PLACEHOLDER.getTypeCode());
    }

    /**
     * Converts all step signers into placeholders that are associated with the given userId.
     *
     * @param userId is the userID, which is referenced by the step signer.
     * @param connection the connection to use
     * @throws ServiceException if there is a problem accessing the database
     * @throws SQLException if a database error occurs.
     * @throws MaxLengthException if fields are set to values which are too long.
     */
    public void convertUserSignersToPlaceholders(@NotNull final Long userId, final Connection connection)
            throws ServiceException, SQLException, MaxLengthException {
        Objects.requireNonNull(userId, "Cannot turn WflPfStepSigner referencing UserID into a placeholder. Given UserIDID must not be null.");
        final WflPfStepSigner stepSigner = new WflPfStepSigner();
        stepSigner.setUserId(userId);

        // Each match is converted by id, which reloads and updates it one row at a time.
        for (final WflPfStepSigner userReference : findMatching(stepSigner, connection)) {
            convertSignerToPlaceholder(userReference.getId(), connection);
        }
    }

    /**
     * Returns the step ids of all step signers that reference the given user.
     *
     * @param userId is the userID, which is referenced by the step signer.
     * @param connection the connection to use
     * @throws SQLException if a database error occurs.
     * @return a List of step ids of the signers that reference the given user.
     */
    public List<Long> getSignerIdsByUser(@NotNull final Long userId, final Connection connection) throws SQLException {
        Objects.requireNonNull(userId, "Cannot retrieve WflPfStepSigner entries. Given UserIDID must not be null.");
        final WflPfStepSigner template = new WflPfStepSigner();
        template.setUserId(userId);
        // Each matching signer contributes its step id, not its own id. A step appears once per
        // matching signer, so duplicates are possible.
        return findMatching(template, connection).stream().map(WflPfStepSigner::getWorkflPfStepId).collect(Collectors.toList());
    }

    /**
     * Returns the portfolio ids of all step signers that reference the given user.
     * @param userId the UserIDID to find the step signers for.
     * @param connection the connection to use
     * @throws SQLException if a database error occurs.
     * @return a List of portfolio ids; a portfolio appears once per matching signer.
     */
    public List<Long> getPortfolioIdsByUserId(@NotNull final Long userId, final Connection connection) throws SQLException {
        Objects.requireNonNull(userId, "Cannot retrieve WflPfStepSigner entries. Given UserIDID must not be null.");
        final WflPfStepSigner template = new WflPfStepSigner();
        template.setUserId(userId);
        return findMatching(template, connection).stream().map(WflPfStepSigner::getPortfolioId).collect(Collectors.toList());
    }

    /**
     * Returns the step ids of all step signers that reference the given group.
     * @param groupId Contains the group ID to find the step signers for.
     * @param isGenericGroup Boolean flag that tells if the given group ID is from a generic user group or not.
     * @param connection the connection to use
     * @throws SQLException if a database error occurs.
     * @return Returns a List of step ids of the signers that reference the given group.
     */
    public List<Long> getSignerIdsByGroup(@NotNull final Long groupId, final boolean isGenericGroup, final Connection connection) throws SQLException {
        Objects.requireNonNull(groupId, "Cannot retrieve WflPfStepSigner entries. Given groupID must not be null.");
        final WflPfStepSigner template = new WflPfStepSigner();
        // Generic groups are matched through groupRefId, and other groups through groupId.
        if (isGenericGroup) {
            template.setGroupRefId(groupId);
        }
        else {
            template.setUserGroupId(groupId);
        }
        return findMatching(template, connection).stream().map(WflPfStepSigner::getWorkflPfStepId).collect(Collectors.toList());
    }

    /**
     * Converts all step signers into placeholders that are associated with the given groupId.
     *
     * @param groupId is the groupID, which is referenced by the step signer.
     * @param isGenericGroup indicates if the given group is a generic usergroup.
     * @param connection the connection to use
     * @throws ServiceException if there is a problem accessing the database
     * @throws SQLException if a database error occurs.
     * @throws MaxLengthException if fields are set to values which are too long.
     */
    public void convertGroupSignersToPlaceholders(@NotNull final Long groupId, final Boolean isGenericGroup, final Connection connection)
            throws ServiceException, SQLException, MaxLengthException {
        Objects.requireNonNull(groupId, "Cannot turn WflPfStepSigner referencing Group into a placeholder. Given GroupID must not be null.");
        final WflPfStepSigner stepSigner = new WflPfStepSigner();
        // A null isGenericGroup is treated as false, so the groupId column is matched.
        if (Boolean.TRUE.equals(isGenericGroup)) {
            stepSigner.setGroupRefId(groupId);
        }
        else {
            stepSigner.setUserGroupId(groupId);
        }

        for (final WflPfStepSigner userReference : findMatching(stepSigner, connection)) {
            convertSignerToPlaceholder(userReference.getId(), connection);
        }
    }

    /**
     * Converts all step signers into placeholders that reference the given external user.
     *
     * @param userRefId references the external user.
     * @param connection the connection to use
     * @throws ServiceException if there is a problem accessing the database
     * @throws SQLException if a database error occurs.
     * @throws MaxLengthException if fields are set to values which are too long.
     */
    public void convertSignersToPlaceholders(@NotNull final Long userRefId, final Connection connection)
            throws ServiceException, SQLException, MaxLengthException {
        final WflPfStepSigner stepSigner = new WflPfStepSigner();
        stepSigner.setUserRefId(userRefId);

        // Each signer that references the external user is converted by id, with one update per
        // row.
        for (final WflPfStepSigner signer : findMatching(stepSigner, connection)) {
            convertSignerToPlaceholder(signer.getId(), connection);
        }
    }

    /**
     * Converts the given step signer into placeholders.
     *
     * @param stepSignerId is the signerId of the step signer which will be converted to a placeholder.
     * @param connection the connection to use
     * @throws ServiceException if there is a problem accessing the database
     * @throws SQLException if a database error occurs.
     * @throws MaxLengthException if fields are set to values which are too long.
     */
    public void convertSignerToPlaceholder(@NotNull final Long stepSignerId, final Connection connection)
            throws ServiceException, SQLException, MaxLengthException {
        Objects.requireNonNull(stepSignerId, "Cannot turn WflPfStepSigner into a placeholder. Given ID must not be null.");
        // The row is reloaded so the update starts from its stored values. The signer type and the
        // placeholder flag set below must agree, because getPlaceholderSignersByStep matches on
        // the type while getSignersByStepWithFlag matches on the flag.
        final WflPfStepSigner placeholder = findById(stepSignerId, connection);
        placeholder.setSignerTypeId(Long.valueOf(SignerType.PLACEHOLDER.getTypeCode()));
        placeholder.setUserGroupId(null);
        placeholder.setGenericUserGroupId(null);
        placeholder.setName("Placeholder");
        placeholder.setFirstName("");
        placeholder.setLastName("");
        placeholder.setCompanyName("");
        placeholder.setUserId(null);
        placeholder.setUserGroupId(null);
        placeholder.setExternalName(null);
        placeholder.setAddress2(null);
        placeholder.setGroupRefId(null);
        placeholder.setUserRefId(null);
        placeholder.setEmailAddress(null);
        placeholder.setSalutation(null);
        placeholder.setMobilePhoneNr(null);
        placeholder.setExternal(Boolean.FALSE);
        placeholder.setLocked(Boolean.FALSE);
        placeholder.setSignerEnabled(Boolean.FALSE);
        placeholder.setPlaceholder(Boolean.TRUE);
        // Clearing the secret, together with the type change, means getExternalSignerBySecret no
        // longer finds this row.
        placeholder.setSecret(null);
        placeholder.setSignatureFlag(null);
        placeholder.setInitialsFlag(null);
        placeholder.setSignatureImage(null);
        placeholder.setSignaturePosition(null);
        placeholder.setSignatureAnnotation(null);
        placeholder.setWflPfStepSignerRefId(null);
        placeholder.setCertificate(null);
        placeholder.setCertificateRef(null);
        placeholder.setAnchor(null);
        placeholder.setLocation(null);
        // Validation runs before the update, so a failing check leaves the stored row unchanged.
        validate(placeholder);
        try {
            update(placeholder, connection);
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot turn WflPfStepSigner " + stepSignerId + " into a placeholder.", e);
        }
    }

    /**
     * Checks all step signers with the same portfolio and step id
     * to see if one of them is a placeholder.
     * If yes it will be return otherwise null will be returned.
     * @param workflStep the step to check.
     * @param connection the connection to use
     * @throws SQLException if a database error occurs.
     * @return the first signer that is a placeholder
     * otherwise null.
     */
    public WflPfStepSigner getPlaceholderSigner(final WorkflPfStep workflStep, final Connection connection) throws SQLException {

        final WflPfStepSigner template = new WflPfStepSigner();
        template.setPortfolioId(workflStep.getWorkflPortfolioId());
        template.setWorkflPfStepId(workflStep.getId());
        template.setSignerTypeId(Long.valueOf(SignerType.PLACEHOLDER.getTypeCode()));

        List<WflPfStepSigner> list = findMatching(template, connection);

        if (!list.isEmpty()) {
            // When a step has several placeholders, only the first one is returned.
            return list.get(0);
        }

        return null;
    }

    /**
     * Gets all step signers for the given id
     * that are of type placeholder
     * @param workflPfStepId the ID to check
     * @param connection the connection to use
     * @return a List of WflPfStepSigner as place holder signers
     * @throws ServiceException if setting the QBE pattern fails
     * @throws SQLException if a database error occurs.
     */
    public List<WflPfStepSigner> getPlaceholderSignersByStep(final Long workflPfStepId, final Connection connection)
            throws SQLException, ServiceException {
        WflPfStepSigner qbeStepSigner = new WflPfStepSigner();
        // This variant matches on the signer type code. getSignersByStepWithFlag below matches on
        // the placeholder flag instead.
        qbeStepSigner.setSignerTypeId(Long.valueOf(SignerType.PLACEHOLDER.getTypeCode()));
        qbeStepSigner.setPortfolioId(workflPfStepId);
        return querySignersByStepPattern(workflPfStepId, qbeStepSigner, connection);
    }

    /**
     * Gets all step signers for the given id that are marked as placeholder.
     * 
     * @param workflPfStepId The id to get the signers for.
     * @param connection The DB connection to use.
     * @return The step signers that are marked as a placeholder.
     * @throws SQLException Thrown, if a DB error happens.
     * @throws ServiceException Thrown, if more specific error happens.
     */
    public List<WflPfStepSigner> getSignersByStepWithFlag(final Long workflPfStepId, final Connection connection)
            throws SQLException, ServiceException {
        WflPfStepSigner qbeStepSigner = new WflPfStepSigner();
        // This matches on the placeholder flag, not on the signer type code.
        qbeStepSigner.setPlaceholder(Boolean.TRUE);
        qbeStepSigner.setPortfolioId(workflPfStepId);
        return querySignersByStepPattern(workflPfStepId, qbeStepSigner, connection);
    }

    /**
     * Queries the WflPfStepSigner table for a certain portfolio and a given step-signer QBE pattern.
     * 
     * @param workflPfStepId the id to look up the steps with.
     * @param stepSignerQBE the QBE object to use. Can be null, in that case only a portfolio check is performed. Otherwise may only contain attributes of the
     *                      WflPfStepSigner table.
     * @param connection    the connection to use
     * @return A List of WflPfStepSigner objects that belong to the found steps and match the given QBE object.
     * @throws ServiceException Thrown, if setting the QBE pattern fails.
     * @throws SQLException Thrown, if some database problems occurred.
     */
    @NotNull
    private final List<WflPfStepSigner> querySignersByStepPattern(final Long workflPfStepId, WflPfStepSigner stepSignerQBE, final Connection connection)
            throws ServiceException, SQLException {

        final WorkflPfStep superParent = new WorkflPfStep();
        superParent.setId(1L);
        // Unlike queryStepSigners, this step pattern has no active filter, so signers of both
        // active and inactive steps are returned.
        final WorkflPfStep qbeWorkflPfStep = new WorkflPfStep();
        qbeWorkflPfStep.setWorkflPortfolioId(workflPfStepId);
        qbeWorkflPfStep.setParent(superParent);
        qbeWorkflPfStep.setTableName("WorkflPfStep");
        qbeWorkflPfStep.addOrderBy("workflowIndex ASC");

        // A null pattern is replaced with an empty one, so only the step condition applies.
        if (stepSignerQBE == null) {
            stepSignerQBE = new WflPfStepSigner();
        }

        try {
            stepSignerQBE.addCondition("workflPfStepId", 12, qbeWorkflPfStep);
        }
        catch (final DatabaseException e) {
            throw new ServiceException("Cannot set QBE pattern for workflPfStepId for table WflPfStepSigner", e);
        }

        return findMatching(stepSignerQBE, connection);
    }

    /**
     * Deletes all mappings for all of the given Steps.
     *
     * @param stepIds   are the IDs of all steps that need to be deleted.
     * @param conn      the Connection to use for the Operation
     * @throws MaxLengthException if any elements of the example bean exceed their maximum field lengths.
     * @throws ServiceException if some database error occurs.
     * @throws SQLException if an unexpected database error occurs.
     * @throws DatabaseException if a QBE condition cannot be set.
     */
    public void deleteStepSigners(final Collection<Long> stepIds, final Connection conn)
            throws MaxLengthException, ServiceException, SQLException, DatabaseException {

        // Unset the reference to the step signer
        final WflPfStepSigner qbeFindSigners = new WflPfStepSigner();
        // The signers of all given steps are loaded first to collect their ids.
        qbeFindSigners.addCondition("workflPfStepId", 12, stepIds);
        final List<WflPfStepSigner> signers = findMatching(qbeFindSigners, conn);
        if (CollectionUtils.isNotEmpty(signers)) {
            final List<Long> signerIds = collectIds(signers);
            final WflPfStepSigner qbeFindSignerRef = new WflPfStepSigner();
            // Other signers whose wflPfStepSignerRef points at a signer about to be deleted get
            // that column rewritten before the delete. This way no remaining row refers to a
            // deleted signer.
            qbeFindSignerRef.addCondition("wflPfStepSignerRef", 12, signerIds);
            final WflPfStepSigner newValues = new WflPfStepSigner();
            // Only wflPfStepSignerRef is selected for the update, and newValues leaves it unset,
            // so no other column changes.
            newValues.setSelectedAttributes(new String[] {"wflPfStepSignerRef"});
            applyUpdate(newValues, qbeFindSignerRef, conn);
        }

        // Delete all signers
        for (final Long stepId : stepIds) {
            // Deletion runs per step after the references are cleared, and the number of removed
            // rows is logged for each step.
            final WflPfStepSigner pattern = new WflPfStepSigner();
            pattern.setWorkflPfStepId(stepId);
            final long deleteCount = deleteMatching(pattern, conn);
            Logger.logSevere("Deleted " + deleteCount + " entries from WflPfStepSigner for workflow portfolio step " + stepId);
        }
    }

    /**
     * Updates an existing Step-Signer with a new Step-Signer.
     * 
     * @param newStepSigner The Object with the new data.
     * @param whereId The ID of the prior Step-Signer.
     * @param connection the {@link Connection} to use.
     * @throws DatabaseException Thrown, if the update cannot be applied.
     * @throws ServiceException Thrown, if the prior Step-Signer does not exist.
     * @throws SQLException if any error with the DB occurs.
     */
    public void updateStepSigner(@NotNull final WflPfStepSigner newStepSigner, @NotNull final Long whereId, final Connection connection)
            throws DatabaseException, ServiceException, SQLException {
        // Check for non-null parameters
        Objects.requireNonNull(newStepSigner, "Cannot update WflPfStepSigner. Given StepSigner must not be null.");
        Objects.requireNonNull(whereId, "Cannot update WflPfStepSigner. Given whereID must not be null.");

        // Restrict to the provided ID
        final WflPfStepSigner qbeFindSigner = new WflPfStepSigner();
        // The target row is chosen by qbeFindSigner alone. The id on newStepSigner is cleared,
        // which changes the caller's object.
        qbeFindSigner.setId(whereId);
        newStepSigner.setId(null);

        // A missing row raises ServiceException instead of running an update that touches nothing.
        if (countMatching(qbeFindSigner, connection) == 0) {
            throw new ServiceException("Cannot update WflPfStepSigner. No StepSigner with ID " + whereId + " found in database.");
        }

        applyUpdate(newStepSigner, qbeFindSigner, connection);
    }

    /**
     * Updates the selected attributes of all signers matching the filter; a database failure is
     * reported as ServiceException.
     */
    private long applyUpdate(final WflPfStepSigner values, final WflPfStepSigner filter, final Connection connection)
            throws ServiceException, SQLException {
        try {
            return updateMatching(values, filter, connection);
        }
        catch (DatabaseException e) {
            throw new ServiceException("Error while updating step signers", e);
        }
    }

    /**
     * Applies data form a signer source to a signer entity.
     * @param stepSigner The signer entity.
     * @param workflowItem The signer source.
     */
    public void applySignerSource(final WflPfStepSigner stepSigner, final WorkflowItem workflowItem) {
        // Enabled sources become external signers, taking contact data from getStep when it is
        // present. Other sources become user signers keyed by getStepId. Fields left over from a
        // previous signer type are not cleared here.
        if (workflowItem.isEnabled()) {
            final ContactDirPerson person = workflowItem.getStep();
            if (person != null) {
                stepSigner.setEmailAddress(person.getEmailAddress());
                stepSigner.setMobilePhoneNr(person.getMobilePhoneNr());
            }
            stepSigner.setExternal(Boolean.TRUE);
            stepSigner.setSignerTypeId(Long.valueOf(SignerType.EXTERNAL_SIGNER.getTypeCode()));
        }
        else {
            stepSigner.setUserId(workflowItem.getStepId());
            stepSigner.setSignerTypeId(Long.valueOf(SignerType.USER.getTypeCode()));
        }
        // In both cases the signer is no longer a placeholder.
        stepSigner.setPlaceholder(Boolean.FALSE);
    }


    /** The number of step signers of the portfolio, over all its steps. */
    public long countSigners(final Long portfolioId, final Connection conn) throws SQLException {
        Objects.requireNonNull(portfolioId, "Cannot count step signers. Portfolio id is null.");
        final WflPfStepSigner pattern = new WflPfStepSigner();
        pattern.setPortfolioId(portfolioId);
        return countMatching(pattern, conn);
    }
}
