package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.AutoSigPos;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WorkflowStep;
import welroren.workflow.bo.WorkflowTemplate;

/**
 * The service interacting with automatic signature position objects in the database.
 */
@ServiceComponent(
    type = ApplicationType.SIGNATURE_PORTAL,
    scope = ServiceScope.REQUEST,
    async = false
)
public class AutoSigPositionServiceImpl implements AutoSigPosDao {

    // The connection is passed on to AutoSigPosFinder in both search paths; this class neither
    // opens nor closes it.
    @Injected
    private Connection connection;

    // This context identifies the session cache in getCache.
    @Injected
    private SessionContext cacheName;

    @Injected
    private AutoSigPosRepository autoSigPosDao;

    @Injected
    private WorkflowPortfolioService templateDao;

    @Injected
    private WorkflowPortfolioStepService workflowStepDao;

    @Injected
    private IdProfileService userProfileService;

    @Injected
    private SecSignIdProvider secSignUserService;

    @Injected
    private WorkflowDocumentService documentService;

    /**
     * Gets an automatic signature position by its ID.
     *
     * @param autoSigPosId
     *            The ID of the automatic signature position which is looked for.
     *
     * @param orgId
     *            The organization ID of the entity the automatic signature position belongs to.
     *
     * @return The found automatic signature position.
     *
     * @throws RestException
     *             Thrown if the automatic signature position cannot be read from the database.
     */
    @Override
    @NotNull
    public AutoSigPos getAutoSigPos(@NotNull Long autoSigPosId, @NotNull Long orgId) throws RestException {
        Objects.requireNonNull(autoSigPosId, "The automatic signature position id must not be null.");
        Objects.requireNonNull(orgId, "The orgId id must not be null.");

        try {
            return autoSigPosDao.getByIdAndOrg(autoSigPosId, orgId);
        } catch (DaoException e) {
            throw new RestException("AutoSigPosition for the specified autoSigPosId could not be read: autoSigPosId "
                                    + autoSigPosId + ": " + e.getMessage(), e);
        }
    }

    /**
     * Lists the automatic signature position of a certain {@link WorkflowStep}.
     *
     * @param workflowStepId
     *            The ID of the the {@link WorkflowStep} for which the attached automatic signature position shall be
     *            read.
     *
     * @return A list of {@link AutoSigPos} which are attached to the specified {@link WorkflowStep}.
     *
     * @throws RestException
     *             Thrown if an error occurs while reading the automatic signature positions from the database.
     */
    @Override
    @NotNull
    public List<AutoSigPos> listAutoSigPos(@NotNull Long workflowStepId) throws RestException {
        Objects.requireNonNull(workflowStepId, "The workflowstepId must not be null.");

        try {
            return autoSigPosDao.getByWorkflowStepId(workflowStepId);
        } catch (DaoException e) {
            throw new RestException("AutoSigPosition for the specified workflowstepId could not be read: workflowstepId "
                                    + workflowStepId + ": " + e.getMessage(), e);
        }
    }

    /**
     * Gets several automatic signature positions by their IDs.
     *
     * @param autoSigPosIds
     *            The IDs of the automatic signature positions which are looked for.
     *
     * @return The found automatic signature positions.
     *
     * @throws RestException
     *             Thrown if the automatic signature position cannot be read from the database.
     */
    @Override
    @NotNull
    public List<AutoSigPos> listAutoSigPosByIds(@NotNull Set<Long> autoSigPosIds) throws RestException {
        Objects.requireNonNull(autoSigPosIds, "The automatic signature position ids must not be null.");

        try {
            return autoSigPosDao.findByIds(autoSigPosIds);
        } catch (DaoException e) {
            throw new RestException("AutoSigPositions for the specified autoSigPosIds could not be read:" + e.getMessage(), e);
        }
    }

    /**
     * Gets all automatic signature positions by organization ID and flag.
     *
     * @param orgId
     *             The organization ID.
     * @param flag
     *             The flag the automatic signature positions are filtered by.
     *
     * @return The found automatic signature positions.
     *
     * @throws RestException
     *             Thrown if the automatic signature position cannot be read from the database.
     */
    @Override
    @NotNull
    public List<AutoSigPos> listAutoSigPosByFlag(boolean flag, @NotNull Long orgId) throws RestException {
        Objects.requireNonNull(orgId, "The orgId id must not be null.");

        try {
            return autoSigPosDao.getByOrgAndFlag(flag, orgId);
        } catch (DaoException e) {
            throw new RestException("AutoSigPositions for the specified autoSigPosIds could not be read:" + e.getMessage(), e);
        }
    }

    /**
     * Gets an automatic signature position by its shortname.
     *
     * @param shortname
     *            The shortname of the automatic signature position which is looked for.
     *
     * @return The found automatic signature position.
     *
     * @throws RestException
     *             Thrown if the automatic signature position cannot be read from the database.
     */
    @Override
    @NotNull
    public AutoSigPos getAutoSigPosByName(@NotNull String shortname, @NotNull Long orgId) throws RestException {
        Objects.requireNonNull(shortname, "The automatic signature position ids must not be null.");
        Objects.requireNonNull(orgId, "The orgId id must not be null.");

        try {
            return autoSigPosDao.getByShortnameAndOrg(shortname, orgId);
        } catch (DaoException e) {
            throw new RestException("AutoSigPositions for the specified shortname could not be read. Shortname: " + shortname + " :"
                                    + e.getMessage(), e);
        }
    }

    /**
     * Returns the {@link AutoSigPos} objects attached to the given template.
     *
     * @param templateId
     *            The ID of the template.
     * @return A list of the {@link AutoSigPos} of the template.
     *
     * @throws RestException
     *             Thrown if an error occurs while reading the {@link AutoSigPos} database objects.
     */
    @Override
    @NotNull
    public List<AutoSigPos> listAutoSigPosForOrg(@NotNull Long templateId) throws RestException {
        Objects.requireNonNull(templateId, "Given templateId must not be null.");

        try {
            return autoSigPosDao.getByTemplateId(templateId);
        } catch (DaoException e) {
            // Unlike the other readers, a read failure here is reported with status 400 and
            // without the DAO message.
            throw new RestException("Error when getting automatic signature positions from database with templateId: "
                    + templateId, 400, e);
        }
    }

    /**
     * Updates automatic signature positions attached to an organization in the database.
     *
     * @param autoSigPosId
     *            The ID of the automatic signature position which is to be updated.
     * @param pos
     *            The updated {@link AutoSigPos} which shall be saved.
     * @param isSignaturePortalFlag
     *            The flag passed on to the database update.
     * @param orgId
     *            The organization ID.
     *
     * @throws RestException
     *             Thrown if an error occurs while updating the automatic signature position
     *             in the database.
     */
    @Override
    public void saveAutoSigPos(@NotNull Long autoSigPosId, @NotNull AutoSigPos pos, boolean isSignaturePortalFlag,
                               @NotNull Long orgId) throws RestException {
        Objects.requireNonNull(autoSigPosId, "The automatic signature position id must not be null.");
        Objects.requireNonNull(pos, "The automatic signature position must not be null.");
        Objects.requireNonNull(orgId, "The orgId must not be null.");

        // Validation runs before the update, so a duplicate shortname or an unknown user leaves
        // the stored row unchanged. Passing the own ID lets the position keep its current
        // shortname.
        checkShortnameUnique(pos.getShortName(), autoSigPosId, orgId);

        // A null or empty username skips the user check.
        if (!StringUtil.isNullOrEmpty(pos.getSignerName())) {
            ensureUserExists(pos.getSignerName(), orgId);
        }

        try {
            autoSigPosDao.updateAutoSigPos(autoSigPosId, pos, isSignaturePortalFlag);
        } catch (DaoException e) {
            throw new RestException("Error during update of automatic signature position: " + e.getMessage(), e);
        }
        // Every write clears this session's cached keyword positions, so resolveAutoSigners does
        // not return results computed from the old data.
        reset();
    }

    /**
     * Sets the priorities of the automatic signature positions in the order of the provided IDs, the first ID
     * getting the highest priority.
     *
     * @param autoSigPosIds
     *            The IDs of the automatic signature positions in the desired order.
     * @param orgId
     *            The organization ID.
     * @throws RestException
     *             Thrown if no IDs are provided or an error occurs while updating the automatic signature positions
     *             in the database.
     */
    @Override
    public void deleteAutoSigPosByIds(@NotNull List<Long> autoSigPosIds, @NotNull Long orgId) throws RestException {
        Objects.requireNonNull(orgId, "The orgId must not be null.");

        // An empty list is rejected with 400 before any priority is written.
        if (CollectionUtils.isEmpty(autoSigPosIds)) {
            throw new RestException("A valid ID list for the order of the AutoSigPositions needs to be provided",
                                    400);
        }
        // The first ID in the list gets the highest priority
        int i = autoSigPosIds.size() - 1;
        // Priorities count down from size - 1 to 0, so the first ID ends up with the highest
        // number. For IDs [7, 4, 9] they become 2, 1 and 0. Each ID is saved in its own call, so
        // an exception stops the loop with the earlier IDs already updated.
        for (Iterator<Long> it = autoSigPosIds.iterator(); it.hasNext(); i--) {
            Long autoSigPosId = it.next();
            // Only the priority is set on this otherwise empty position. With no shortname the
            // uniqueness check returns early, and with no username the user check is skipped.
            AutoSigPos autoSigPos = new AutoSigPos();
            autoSigPos.setPriority(Long.valueOf(i));
            saveAutoSigPos(autoSigPosId, autoSigPos, true, orgId);
        }

    }

    /**
     * Saves the passed automatic signature position in the database and resets the cache.
     *
     * @param autoSigPos
     *            The {@link AutoSigPos} which is saved in the database.
     * @param orgId
     *            The organization ID.
     * @throws RestException
     *             Thrown if an error occurs while adding the automatic signature position in the database.
     * @throws ServiceException
     *             Thrown if an error occurs while reading the profile of the assigned user.
     */
    @Override
    public void removeAutoSigPos(@NotNull AutoSigPos autoSigPos, @NotNull Long orgId) throws RestException, ServiceException {

        Objects.requireNonNull(autoSigPos, "The autoSigPos must not be null.");
        Objects.requireNonNull(orgId, "The orgId must not be null.");

        // A missing or empty search text is rejected with 400 before anything else is checked.
        if (StringUtil.isNullOrEmpty(autoSigPos.getSearchPhrase())) {
            throw new RestException("The Search Text cannot be empty! Please specify a valid Keyword for the automatic signature position",
                                    400);
        }

        // No own ID is passed, so any existing position with this shortname in the organization
        // rejects the new one.
        checkShortnameUnique(autoSigPos.getShortName(), null, orgId);

        final AutoSigPos filter = new AutoSigPos();

        // The user must exist before the profile is read. First and last name are then copied from
        // the cached profile onto the new position.
        if (!StringUtil.isNullOrEmpty(autoSigPos.getSignerName())) {
            ensureUserExists(autoSigPos.getSignerName(), orgId);
            IdProfile profile = userProfileService.getCachedIdProfile(autoSigPos.getSignerName(), orgId, false);
            autoSigPos.setSignerFirstName(profile.getFirstName());
            autoSigPos.setSignerLastName(profile.getLastName());
        }

        // The filter carries only orgId, so countMatching counts every position of the
        // organization.
        filter.setOrgId(orgId);

        try {
            // The count is taken before the save, so it does not include the new position. If the
            // organization's priorities run 0..2, as the reorder method leaves them, the new one
            // gets 3 and ranks above all others.
            autoSigPos.setPriority(Long.valueOf(autoSigPosDao.countMatching(filter)));
            autoSigPosDao.save(autoSigPos);
        } catch (DaoException e) {
            throw new RestException("Error during creation of automatic signature position: " + e.getMessage(), e);
        }
        reset();
    }

    /**
     * Deletes all automatic signature positions in the provided collection of IDs from the database.
     *
     * @param ids
     *            The IDs of the automatic signature positions which will be deleted.
     * @throws RestException
     *             Thrown if an error occurs while deleting the respective {@link AutoSigPos} objects in the database.
     */
    @Override
    public void deleteAutoSigPosCollection(@NotNull Collection<Long> ids) throws RestException {
        // An empty collection is rejected, with status 500 rather than 400.
        if (CollectionUtils.isEmpty(ids)) {
            throw new RestException("At least one ID must be provided to delete AutoSigPositions", 500);
        }

        try {
            autoSigPosDao.deleteByIds(ids);
        } catch (DaoException e) {
            throw new RestException("Error during deletion of automatic signature positions: " + e.getMessage(), e);
        }

        reset();
    }

    /**
     * Updates the map of attributes corresponding to the automatic signature position properties.
     * Puts the ID of the referenced template under 'templateid' and the workflow step ID of the first signer of the
     * referenced workflow step under 'workflowstepid'.
     *
     * @param autoSigPos
     *            The entity column object containing the values of automatic signature position properties to update.
     * @param autoSigPosMap
     *            The attribute map for the automatic signature position to update.
     * @param orgId
     *            The organization ID.
     * @throws SQLException
     *             Thrown if an error occurs while updating the attribute map.
     * @throws RestException
     *             Thrown if an error occurs while updating the attribute map.
     */
    @Override
    public void updateAutoSigPos(@NotNull AutoSigPos autoSigPos, @NotNull Map<String, Object> autoSigPosMap,
                                 @NotNull Long orgId) throws SQLException, RestException {
        Objects.requireNonNull(autoSigPos, "The autoSigPos must not be null.");
        Objects.requireNonNull(autoSigPosMap, "The autoSigPosMap must not be null.");
        Objects.requireNonNull(orgId, "The orgId must not be null.");

        WorkflowTemplate template;
        WorkflowStep workflowStep;
        // A null template ID leaves 'templateid' out of the map. A non-null ID must resolve within
        // orgId, or the call fails with 500.
        if (autoSigPos.getTemplateId() != null) {
            template = templateDao.getWorkflowTemplate(autoSigPos.getTemplateId(), orgId);
            if (template == null) {
                throw new RestException("No Template with the specified ID was found: templateId: " + autoSigPos.getTemplateId(),
                                        500);
            } else {
                // The ID stored is the one read back from the template.
                autoSigPosMap.put("templateid", template.getId());
            }
        }
        if (autoSigPos.getWorkflowStepId() != null) {
            // The step is looked up by its ID alone; orgId is not passed.
            workflowStep = workflowStepDao.getWorkflowStep(autoSigPos.getWorkflowStepId());
            if (workflowStep == null) {
                throw new RestException("No WorkflowStep with the specified ID was found: workflowStepId: "
                                        + autoSigPos.getWorkflowStepId(), 500);
            } else {
                List<WorkflStepSigner> workflowStepSignerList = workflowStepDao.getTemplateSigners(workflowStep);
                // Only the first signer returned by getTemplateSigners is used, and its workflow
                // step ID goes into the map. A step without signers fails with 500.
                Optional<WorkflStepSigner> workflowStepSigner = workflowStepSignerList.stream().findFirst();
                if (!workflowStepSigner.isPresent()) {
                    throw new RestException("No WorkflStepSigner for the specified WorkflowStep was found: workflowStepId: "
                                            + autoSigPos.getWorkflowStepId(), 500);
                } else {
                    autoSigPosMap.put("workflowstepid", workflowStepSigner.get().getWorkflowStepId());
                }
            }
        }
    }

    /**
     * Returns the {@link AutoSigPos} objects of the given organization, without those linked to flagged templates.
     *
     * @param orgId
     *            The organization ID.
     * @return A list of the {@link AutoSigPos} of the organization.
     *
     * @throws RestException
     *             Thrown if an error occurs while reading the {@link AutoSigPos} database objects.
     */
    @Override
    @NotNull
    public List<AutoSigPos> listAutoSigPosForWorkflow(@NotNull Long orgId) throws RestException {
        Objects.requireNonNull(orgId, "The orgId must not be null.");

        List<AutoSigPos> autoSigPositions;
        try {
            autoSigPositions = this.autoSigPosDao.getByOrgIdDescPriority(orgId);
        } catch (DaoException e) {
            throw new RestException("AutoSigPositions for the specified orgID could not be read: orgID "
                                    + orgId + ": " + e.getMessage(), e);
        }
        return excludeTemplatePositions(autoSigPositions);

    }

    /**
     *
     * Resolves all automatic signers for the provided {@code pdfDocument} and {@code keywordPattern}. The results
     * are cached.
     *
     * @param pdfDocument
     *             The {@code PdfDocument} in which to search for the keyword and for which the signature positions
     *             shall be returned.
     * @param keywordPattern
     *             The keyword patter which defines for which parts of text and how many signature positions shall be
     *             returned.
     * @param workflowContext
     *             The workflow  context in which the position are returned.
     * @param orgId
     *             The organization ID.
     * @param signingUserId
     *             The id of the user to get a position for.
     * @return
     *             A list of identified {@link KeywordSignaturePosition}s, or {@code null} if they could not be
     *             determined.
     */
    @Override
    @Nullable
    public List<KeywordSignaturePosition> resolveAutoSigners(PdfDocument pdfDocument,
                                                             String keywordPattern,
                                                             WorkflowContext workflowContext,
                                                             Long signingUserId,
                                                             Long orgId) {

        Optional<List<KeywordSignaturePosition>> keywordPositionsFromCache;
        String hash = "";
        String cacheKey = "";
        // The cache key is enc(idFirst) + ',' + enc(idSecond) + ',' + keywordPattern + ',' + orgId
        // + ',' + signingUserId. Without idFirst the document cannot be identified, so the cache
        // is neither read nor written.
        if (pdfDocument.getIdFirst() == null) {
            cacheKey = keywordPattern;
        } else {
            hash += DeviceHashCodec.encode(pdfDocument.getIdFirst()) + ',';
            hash += DeviceHashCodec.encode(pdfDocument.getIdSecond()) + ',';
            cacheKey = hash + keywordPattern;
        }
        // orgId must not be null here, because calling toString on null throws a
        // NullPointerException.
        cacheKey += ',' + orgId.toString() + ',' + signingUserId;
        keywordPositionsFromCache = pdfDocument.getIdFirst() == null ? Optional.empty()
                                                                     : Optional.ofNullable(getCachedPositions(cacheKey));
        // On a hit the stored list is returned without reading positions or parsing the document
        // again.
        if (keywordPositionsFromCache.isPresent()) {
            return keywordPositionsFromCache.get();
        }

        List<KeywordSignaturePosition> kwSignaturePositions = null;
        try {
            List<AutoSigPos> autoSigPositions = this.listAutoSigPosForWorkflow(orgId);
            // Only enabled positions take part in the search. The order returned by
            // getByOrgIdDescPriority is kept through both filters.
            List<AutoSigPos> newAutoSigPositions = autoSigPositions.stream()
                                                                   .filter(x -> x.isEnabled())
                                                                   .collect(Collectors.toList());
            kwSignaturePositions = AutoSigPosFinder.findAllSignaturePositions(newAutoSigPositions,
                                                                              pdfDocument,
                                                                              keywordPattern,
                                                                              workflowContext,
                                                                              orgId,
                                                                              signingUserId,
                                                                              connection);
            // Results are cached only after the finder succeeds. On a RestException the error is
            // logged, nothing is cached, null is returned, and the next call searches again.
            if (pdfDocument.getIdFirst() != null) {
                cachePositions(cacheKey, kwSignaturePositions);
            }
        } catch (RestException e) {
            Logger.logStackTrace(e);
        }
        return kwSignaturePositions;
    }

    /**
     * Gets the automatic signature positions which would be applied to the provided documents during creation of a
     * bulk sign process. This method is used to indicate users which signature positions would be used for signing the
     * documents.
     *
     * @param documentIds
     *            List of TOs which identify the workflow documents for which the automatic signature positions shall be
     *            returned.
     * @param customSearchPhrase
     *            Defines which phrase should be searched for to indicate the location where the signature should be
     *            rendered in the workflow document.
     * @param xAlignment
     *            Specifies the horizontal text alignment relative to the keyword position. Can either be left, right
     *            or center.
     * @param yAlignment
     *            Specifies the vertical text alignment relative to the keyword position. Can either be above (providing
     *            a negative offset) or below (providing a non-negative offset).
     * @param orgId
     *            The organization ID.
     */
    @Override
    @NotNull
    public Map<Long, List<KeywordSignaturePosition>> mapSignersByGroup(@NotNull List<DocumentIdTO> documentIds,
                                                                       @NotNull String customSearchPhrase,
                                                                       @NotNull String xAlignment, @NotNull String yAlignment,
                                                                       @NotNull Long orgId)
            throws RestException, ServiceException {
        Objects.requireNonNull(documentIds, "The documentIds must not be null.");
        Objects.requireNonNull(customSearchPhrase, "The searchPhrase must not be null.");
        Objects.requireNonNull(xAlignment, "The xAlignment must not be null.");
        Objects.requireNonNull(yAlignment, "The yAlignment must not be null.");
        Objects.requireNonNull(orgId, "The orgId must not be null.");

        // The map is keyed by document ID. Documents with no positions are left out, and a
        // repeated document ID replaces the earlier entry.
        Map<Long, List<KeywordSignaturePosition>> sigPosMap = new HashMap<>();
        for (DocumentIdTO documentIdTO : documentIds) {
            SignDocument document = documentService.getDocumentOrTemplate(documentIdTO.getDocId(), documentIdTO.getTemplate());
            String documentName = document.getDocumentName();
            List<KeywordSignaturePosition> autoSigPositions = findAutoSigPosForDocument(document, documentName,
                                                                                        customSearchPhrase,
                                                                                        xAlignment, yAlignment, orgId);
            if (!CollectionUtils.isEmpty(autoSigPositions)) {
                // Each found position's reason is overwritten with the document name.
                autoSigPositions.forEach(pos -> pos.setReason(documentName));
                sigPosMap.put(documentIdTO.getDocId(), autoSigPositions);
            }
        }
        return sigPosMap;
    }

    /**
     * Finds all signature positions for the provided document.
     *
     * @param workflowDocument
     *            The document for which the signature positions shall be found.
     * @param documentName
     *            The name of the document which shall be signed.
     * @param searchPhrase
     *            Defines which phrase should be searched for to indicate the location where the signature should be
     *            rendered in the workflow document.
     * @param xAlignment
     *            Specifies the horizontal text alignment relative to the keyword position. Can either be left, right
     *            or center.
     * @param yAlignment
     *            Specifies the vertical text alignment relative to the keyword position. Can either be above (providing
     *            a negative offset) or below (providing a non-negative offset).
     * @param orgId
     *            The organization ID.
     */
    private final List<KeywordSignaturePosition> findAutoSigPosForDocument(@NotNull SignDocument workflowDocument,
                                                                           @NotNull String documentName,
                                                                           @NotNull String searchPhrase,
                                                                           @NotNull String xAlignment,
                                                                           @NotNull String yAlignment,
                                                                           @NotNull Long orgId)
            throws ServiceException, RestException {

        Objects.requireNonNull(workflowDocument, "The workflowDocument must not be null.");
        Objects.requireNonNull(documentName, "The documentName must not be null.");
        Objects.requireNonNull(searchPhrase, "The searchPhrase must not be null.");
        Objects.requireNonNull(xAlignment, "The xAlignment must not be null.");
        Objects.requireNonNull(yAlignment, "The yAlignment must not be null.");
        Objects.requireNonNull(orgId, "The orgId must not be null.");
        // read document content
        byte[] content = WorkflDocumentMapper.readContentBytes(workflowDocument, Integer.MAX_VALUE);

        /* Initialize the PDF document. */
        PdfDocument pdfDocument;
        try {
            // Both parse failures are turned into a single RestException.
            pdfDocument = new PdfDocument(content);
        } catch (ParseException | PdfException e) {
            throw new RestException("Error parsing the provided documents.", e);
        }


        // The label joins the document ID and the name with a dash. For example, ID 12 and name
        // "a.pdf" give "12-a.pdf".
        return AutoSigPosFinder.findKeywordSignaturePositions(pdfDocument,
                                                              workflowDocument.getDocumentId() + "-" + documentName,
                                                              searchPhrase,
                                                              2L,
                                                              xAlignment,
                                                              yAlignment,
                                                              null,
                                                              orgId,
                                                              null,
                                                              true,
                                                              connection);
    }

    /**
     * Filters out automatic signature positions that are linked to a template whose flag is set.
     *
     * @param autoSigPositions
     *            {@link List} of {@link AutoSigPos}.
     * @return Filtered {@link List} of {@link AutoSigPos}.
     */
    @NotNull
    private final List<AutoSigPos> excludeTemplatePositions(@NotNull List<AutoSigPos> autoSigPositions) throws RestException {

        // These are the distinct, non-null template IDs. Positions without a template are never
        // removed by this method.
        final Set<Long> linkedTemplatePositionsId = autoSigPositions.stream()
                                                                    .map(AutoSigPos::getTemplateId)
                                                                    .filter(Objects::nonNull)
                                                                    .collect(Collectors.toSet());

        // When no position links a template, the input list itself is returned and the template
        // lookup is skipped.
        if (CollectionUtils.isEmpty(linkedTemplatePositionsId)) {
            return autoSigPositions;
        }

        // IDs of the linked templates whose flag is set
        final List<Long> linkedSigPosTemplateIds = this.templateDao.getWorkflowTemplates(linkedTemplatePositionsId)
                                                                   .stream()
                                                                   .filter(i -> Boolean.TRUE.equals(i.getSignaturePortal()))
                                                                   .map(WorkflowTemplate::getId)
                                                                   .collect(Collectors.toList());

        // A position is dropped only if its template was found and that template's flag is
        // Boolean.TRUE. A flag that is null or false keeps the position, and so does a template
        // that getWorkflowTemplates does not return.
        return autoSigPositions.stream()
                               .filter(i -> !linkedSigPosTemplateIds.contains(i.getTemplateId()))
                               .collect(Collectors.toList());
    }

    /*
     * ####################################################################
     * Helper methods
     * ####################################################################
     */

    private final void ensureUserExists(@NotNull String userName, @NotNull Long orgId) throws RestException {
        // Also check that the assigned SecSign user exists
        SecSignID secSignId = secSignUserService.getSecSignIdForUsername(userName, orgId, false);
        if (secSignId == null) {
            throw new RestException("AutoSigPositions could not be created. The assigned SecSignUser could not be found: "
                    + userName, 400);
        }
    }

    // A null or empty shortname is never checked. Zero matches passes. More than one match always
    // fails. Exactly one match passes only when it is the position being updated.
    private final void checkShortnameUnique(String toFind, Long id, @NotNull Long orgId) throws RestException {
        Objects.requireNonNull(orgId, "The orgId must not be null.");
        if (StringUtil.isNullOrEmpty(toFind)) {
            return;
        }
        final long sameNameCount;
        try {
            sameNameCount = this.autoSigPosDao.countByShortnameAndOrg(toFind, orgId);
        } catch (DaoException e) {
            throw new RestException("Error during getting automatic signature positions with shortname '"
                    + toFind + "' from the database", e);
        }
        if (sameNameCount == 0) {
            return;
        }
        // Rejected even when updating one of the duplicates.
        if (sameNameCount > 1) {
            throw new RestException("More than one automatic signature position with shortname '"
                    + toFind + "' already exists in database", 400);
        }
        // With one match and an ID given, the stored shortname of that position is compared. If it
        // equals the requested one, the single match is the position itself and it may keep its
        // name.
        if (id != null) {
            final AutoSigPos currentPosition = getAutoSigPos(id, orgId);
            if (toFind.equals(currentPosition.getShortName())) {
                return;
            }
        }
        throw new RestException("Automatic signature position with shortname '"
                + toFind + "' already exists in database", 400);
    }

    /*
     * Private methods for obtaining the session cache
     */

    @NotNull
    private final Cache<String, KeywordPositionList> getCache() {
        // The cache is per session, keyed by the AutoSigPosDao class and the injected session
        // context.
        CacheManager cacheManager = CacheManager.getInstance();
        return cacheManager.getOrCreateSessionCacheFor(AutoSigPosDao.class, this.cacheName, String.class,
                                                       KeywordPositionList.class);
    }

    private final List<KeywordSignaturePosition> getCachedPositions(String pattern) {
        // A missing key yields null, which resolveAutoSigners treats as a cache miss.
        return (List<KeywordSignaturePosition>) this.getCache().lookup(pattern).orElse(null);
    }

    private final void cachePositions(String keywordPattern, List<KeywordSignaturePosition> positions) {
        // The list is stored wrapped as a KeywordPositionList.
        this.getCache().put(keywordPattern, KeywordPositionList.fromList(positions));
    }

    @Override
    public void reset() {
        // This clears every entry of this session's cache, not only one key.
        this.getCache().clearAll();
    }
}
