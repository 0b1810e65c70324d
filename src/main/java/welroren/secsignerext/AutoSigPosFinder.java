package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.SigAnnotation;
import welroren.workflow.bo.AutoSigPos;
import welroren.workflow.bo.WorkflowContext;

/**
 * AutoSigPosFinder is responsible for finding signature positions in PDF documents
 * based on various alignment and page selection criteria.
 * <p>
 * It provides both high-level methods (using WorkflowContext) and lower-level methods,
 * operating on PDF documents using a SignatureLocator.
 */
public final class AutoSigPosFinder {

    /**
     * Returns the first KeywordSignaturePosition found in the given workflow document. This method uses a
     * list of candidate AutoSigPos objects and applies filters (e.g., enabled state, template linkage)
     * before searching for matching signature positions.
     *
     * @param autoSigPos The list of AutoSigPos parameters to consider.
     * @param workflDoc The workflow document for which signature positions are to be found.
     * @param signerParams Signer parameters; not used.
     * @param sizeOverrides An overrides for signature box dimensions.
     * @param orgId The organization ID related to the document.
     * @param creationParams Additional parameters from request creation.
     * @param templateId The template ID applied upon creation; may be null.
     * @return The first found KeywordSignaturePosition, or null if none found.
     * @throws RestException If signature position calculation fails.
     * @throws ServiceException If service-level errors occur.
     * @throws SQLException If DB errors occur.
     */
    public static KeywordSignaturePosition findFirstSignaturePosition(List<AutoSigPos> autoSigPos, SignDocument workflDoc,
                                                             Map<String, Object> signerParams,
                                                             SignatureSizeOverride sizeOverrides,
                                                             Long orgId,
                                                             Map<String, Object> creationParams,
                                                             Long templateId,
                                                             RequestContext reqCtx,
                                                             Connection conn)
            throws RestException, ServiceException, SQLException {

        byte[] bytes;
        try {
            // Any failure while reading the stored document is rethrown as RestException naming
            // the document ID.
            bytes = WorkflDocumentMapper.readDocumentBytes(workflDoc);
        } catch (Exception e) {
            throw new RestException(
                    "Could not read the workflow document with ID " + workflDoc.getId() +
                            " to get the auto signature parameters: " + e.getMessage(), e);
        }

        // Keeps positions bound to no template or to templateId, then keeps only those whose
        // enabled flag is TRUE. A null enabled flag counts as disabled.
        List<Map<String, Object>> positions = AutoSigPosMapper.toAutoSignatureMaps(autoSigPos.stream()
                .filter(pos -> pos.getTemplateId() == null || Objects.equals(pos.getTemplateId(), templateId))
                .collect(Collectors.toList())
                .stream()
                .filter(sp -> Boolean.TRUE.equals(sp.getActive()))
                .collect(Collectors.toList()));

        // Repeated once per search map because locateSignaturePositions picks overrides by the
        // index of each search map. This override therefore applies to every map.
        List<SignatureSizeOverride> sizeOverrideList = Collections.nCopies(positions.size(), sizeOverrides);
        WorkflowContext ctx = new WorkflowContextDao(reqCtx, null).findById(workflDoc.getContextId(), orgId, conn);

        Map<Long, KeywordSignaturePosition> result = findSignaturePositions(
                bytes, workflDoc.getDocumentName(), positions, sizeOverrideList, ctx, orgId, creationParams, templateId, conn);

        // The result is a HashMap, so which entry counts as first follows its iteration order, not
        // the order of autoSigPos.
        return result.values().stream().findFirst().orElse(null);
    }

    /**
     * Finds signature positions in a PDF document based on provided parameters.
     * <p>
     * This method parses the PDF from raw bytes, uses the SignatureLocator to find positions based on
     * search phrases and page modes, and returns the first position found for each ID.
     *
     * @param documentBytes    Raw bytes of the PDF document.
     * @param documentName     The name/filename of the PDF document.
     * @param sigPosParams     A list of maps, each representing signature position search parameters to apply.
     *                         Each map may contain keys like "searchphrase", "pagemode", "autosigposid", etc.
     * @param signatureSizeOverrides A list of optional signature size overrides for each search specification.
     * @param workflowContext  The workflow context used to resolve default signature sizes if needed.
     * @param orgId            The organization ID.
     * @param creationParams   Additional parameters used to validate AutoSigPos signer restrictions.
     * @param templateId       The template ID used to validate AutoSigPos template restrictions; may be null.
     *
     * @return A map of PDF signature positions keyed by the AutoSigPos ID from which they originated.
     *
     * @throws RestException if the document cannot be parsed or if parameters are invalid.
     */
    public static Map<Long, KeywordSignaturePosition> findSignaturePositions(byte[] documentBytes,
                                                                             String documentName,
                                                                             List<Map<String, Object>> sigPosParams,
                                                                             List<SignatureSizeOverride> signatureSizeOverrides,
                                                                             WorkflowContext workflowContext,
                                                                             Long orgId,
                                                                             Map<String, Object> creationParams,
                                                                             Long templateId,
                                                                             Connection conn)
            throws RestException {

        // Non-PDF content is rejected with 500 before any parsing is attempted.
        if (!StringUtil.isPdf(documentBytes)) {
            throw new RestException("Workflow document does not contain a PDF.", 500);
        }

        PdfDocument pdfDocument;
        try {
            pdfDocument = new PdfDocument(documentBytes);
        } catch (ParseException | PdfException e) {
            throw new RestException("Internal parse or PDF exception", 500, e);
        }

        Map<Long, List<KeywordSignaturePosition>> locatedPositions = locateSignaturePositions(
                pdfDocument, documentName, sigPosParams, signatureSizeOverrides, workflowContext, orgId, false, creationParams, templateId, conn);
        Map<Long, KeywordSignaturePosition> mapped = new HashMap<>();
        // Each list in the located map holds at least one entry. get(0) takes the first position
        // found for that AutoSigPos ID and drops the rest.
        locatedPositions.forEach((k, v) -> mapped.put(k, v.get(0)));
        return mapped;
    }

    /**
     * Returns all signature positions for the given PDF document, using all applicable AutoSigPos objects.
     * <p>
     * Two lists of positions are collected:
     * <ul>
     *   <li>Positions related to keywords in the document.</li>
     *   <li>Positions related to template keywords.</li>
     * </ul>
     * The two lists are merged and returned.
     *
     * @param autoSigPos        List of AutoSigPos parameters to consider.
     * @param pdfDocument       The PDF document in which to search.
     * @param documentName      The name of the PDF document.
     * @param workflowContext   The workflow context for size resolution.
     * @param templateId        Optional template ID used in workflow creation.
     * @return A list of KeywordSignaturePosition objects found in the document.
     * @throws RestException if any internal parameters or logic are invalid.
     */
    public static List<KeywordSignaturePosition> findAllSignaturePositions(List<AutoSigPos> autoSigPos,
                                                                           PdfDocument pdfDocument,
                                                                           String documentName,
                                                                           WorkflowContext workflowContext,
                                                                           Long orgId,
                                                                           Long templateId,
                                                                           Connection conn) throws RestException {

        // Same filter as in findFirstSignaturePosition: template-bound positions must match
        // templateId, and only an enabled flag of TRUE passes.
        List<AutoSigPos> positions = autoSigPos.stream()
                .filter(pos -> pos.getTemplateId() == null || Objects.equals(pos.getTemplateId(), templateId))
                .collect(Collectors.toList())
                .stream()
                .filter(sp -> Boolean.TRUE.equals(sp.getActive()))
                .collect(Collectors.toList());

        // Positions are split by their template keyword flag. FALSE goes to the non-template
        // search and TRUE to the template search, so a position whose flag is null is found by
        // neither.
        List<KeywordSignaturePosition> pos1 = findNonTemplateSignaturePositions(
                positions, pdfDocument, documentName, workflowContext, orgId, conn);

        List<KeywordSignaturePosition> pos2 = findTemplateSignaturePositions(
                positions, pdfDocument, documentName, workflowContext, orgId, conn);

        // Non-template positions come first in the merged list, followed by template positions.
        List<KeywordSignaturePosition> list = new ArrayList<>(pos1);
        list.addAll(pos2);

        return list;
    }

    /**
     * Finds all signature positions in the given PDF document using sigPositionKeywords
     * that do NOT match template keywords. Returns a flat list of the positions.
     *
     * @param sigPositionsKeywords list of sigPosKeywords to be found in the PDF document
     * @param pdfDocument          PDF document to be searched
     * @param documentName         PDF document name
     * @param workflowContext      workflow context (may be null)
     * @param orgId                tenant/organization id
     * @return not null list signature positions of keywords; may be empty
     * @throws RestException thrown if unhandled server error
     */
    @NotNull
    private static List<KeywordSignaturePosition> findNonTemplateSignaturePositions(
            @NotNull List<AutoSigPos> sigPositionsKeywords,
            @NotNull PdfDocument pdfDocument,
            @NotNull String documentName,
            @Nullable WorkflowContext workflowContext,
            @NotNull Long orgId,
            Connection conn) throws RestException {

        Objects.requireNonNull(pdfDocument, "PDF document cannot be null.");
        Objects.requireNonNull(documentName, "DocumentName cannot be null.");
        Objects.requireNonNull(orgId, "OrgId cannot be null.");

        if (CollectionUtils.isEmpty(sigPositionsKeywords)) {
            return Collections.emptyList();
        }

        // Empty additional info and a null template ID are passed. The signer check in
        // validateSignerAndTemplate is therefore skipped, and any template restriction is compared
        // against null.
        Map<Long, List<KeywordSignaturePosition>> positions = locateSignaturePositions(
                pdfDocument,
                documentName,
                AutoSigPosMapper.toAutoSignatureMaps(sigPositionsKeywords.stream()
                        .filter(pos -> Boolean.FALSE.equals(pos.getTemplateKeyword()))
                        .collect(Collectors.toList())),
                null, // no per-param size overrides in this scenario
                workflowContext,
                orgId,
                false,
                Collections.emptyMap(),
                null,
                conn);

        return flattenPositions(positions);
    }

    /**
     * Finds all signature positions in the given PDF document using sigPositionKeywords
     * that DO match template keywords. Returns a flat list of the positions.
     *
     * @param sigPosKeywords   list of sigPosKeywords to be found in the PDF document
     * @param pdfDocument      PDF document to be searched
     * @param documentName     PDF document name
     * @param workflowContext  workflow context (may be null)
     * @param orgId            tenant/organization id
     * @return not null list signature positions of keywords (template based); may be empty
     * @throws RestException thrown if there is an unhandled exception
     */
    @NotNull
    private static List<KeywordSignaturePosition> findTemplateSignaturePositions(
            @NotNull List<AutoSigPos> sigPosKeywords,
            @NotNull PdfDocument pdfDocument,
            @NotNull String documentName,
            @Nullable WorkflowContext workflowContext,
            @NotNull Long orgId,
            Connection conn) throws RestException {

        Objects.requireNonNull(pdfDocument, "PDF document cannot be null.");
        Objects.requireNonNull(documentName, "DocumentName cannot be null.");
        Objects.requireNonNull(orgId, "OrgId cannot be null.");

        if (CollectionUtils.isEmpty(sigPosKeywords)) {
            return Collections.emptyList();
        }

        // checkAllPages is true here, so every occurrence found for an "all" page mode is
        // returned, not just the best one.
        Map<Long, List<KeywordSignaturePosition>> positions = locateSignaturePositions(
                pdfDocument,
                documentName,
                AutoSigPosMapper.toAutoSignatureMaps(sigPosKeywords.stream()
                        .filter(pos -> Boolean.TRUE.equals(pos.getTemplateKeyword()))
                        .collect(Collectors.toList())),
                null,
                workflowContext,
                orgId,
                true,
                Collections.emptyMap(),
                null,
                conn);

        return flattenPositions(positions);
    }

    /**
     * Finds all signature positions based on a single search phrase (keyword) on all pages of the document.
     *
     * @param pdfDocument the PDF document to operate on (must not be {@code null})
     * @param documentName Name of the pdf document (must not be {@code null})
     * @param searchPhrase the keyword to search for (must not be {@code null})
     * @param wflActionTypeId the workflow action type id (must not be {@code null})
     * @param alignmentX horizontal alignment string
     * @param alignmentY vertical alignment string
     * @param workflowContext optional workflow context providing default signature sizes
     * @param orgId the organization id (must not be {@code null})
     * @param checkAllPages If true, all found positions are collected; otherwise only the best position.
     * @return not null list signature positions of keywords; may be empty
     * @throws RestException thrown if there is an unhandled exception
     */
    @NotNull
    public static List<KeywordSignaturePosition> findKeywordSignaturePositions(@NotNull PdfDocument pdfDocument, @NotNull String documentName, @NotNull String searchPhrase,
                                                                               @NotNull Long wflActionTypeId, @NotNull String alignmentX, @NotNull String alignmentY,
                                                                               @Nullable WorkflowContext workflowContext, @NotNull Long orgId, @Nullable Long templateId,
                                                                               boolean checkAllPages, Connection conn)
            throws RestException {

        Objects.requireNonNull(pdfDocument, "The pdfDocument must not be null.");
        Objects.requireNonNull(documentName, "The documentName must not be null.");
        Objects.requireNonNull(wflActionTypeId, "The actionTypeId must not be null.");
        Objects.requireNonNull(searchPhrase, "The actionTypeId must not be null.");
        Objects.requireNonNull(alignmentX, "The xAlignment must not be null.");
        Objects.requireNonNull(alignmentY, "The yAlignment must not be null.");
        Objects.requireNonNull(orgId, "The orgId must not be null.");

        // build auto-signature map
        Map<String, Object> autoSigMap = new HashMap<>();
        // No autosigposid or shortname is set, so parseAutoSigPos treats this map as a plain
        // keyword search. Because isautoseal is false, wflactiontypeid decides the annotation
        // style.
        autoSigMap.put("isautoseal", Boolean.FALSE);
        // "all" defers the search to the single pass over every page. checkAllPages then decides
        // whether all occurrences or only the best are returned.
        autoSigMap.put("pagemode", "all");
        autoSigMap.put("searchphrase", searchPhrase);
        autoSigMap.put("wflactiontypeid", wflActionTypeId);
        autoSigMap.put("xalignment", alignmentX);
        autoSigMap.put("yalignment", alignmentY);

        List<Map<String, Object>> autoSignatureMaps = new ArrayList<>();
        autoSignatureMaps.add(autoSigMap);

        Map<Long, List<KeywordSignaturePosition>> positions = locateSignaturePositions(
                pdfDocument,
                documentName,
                autoSignatureMaps,
                null,
                workflowContext,
                orgId,
                checkAllPages,
                Collections.emptyMap(),
                null,
                conn);

        return flattenPositions(positions);
    }

    /**
     * Collects the flattened sig-positions for the given AutoSigPos IDs and the supplied PDF document.
     *
     * @param autoSigPosList list of AutoSigPos (AutoSigPosIDs) – must not be {@code null}
     * @param pdfDocument PDF document to be searched – must not be {@code null}
     * @param documentName Name of the pdf document (must not be {@code null})
     * @param workflowContext workflow context used for default/size handling – may be {@code null}
     * @param orgId tenant / organization ID
     * @return not null list signature positions of keywords; may be empty
     * @throws RestException thrown if there is an unhandled exception
     */
    public static List<KeywordSignaturePosition> collectSignaturePositions(List<AutoSigPos> autoSigPosList, 
                                                                           PdfDocument pdfDocument,
                                                                           String documentName,
                                                                           WorkflowContext workflowContext,
                                                                           Long orgId,
                                                                           Long templateId,
                                                                           Connection conn)
            throws RestException {

        Map<Long, List<KeywordSignaturePosition>> positions = locateSignaturePositions(
                pdfDocument,
                documentName,
                AutoSigPosMapper.toAutoSignatureMaps(autoSigPosList),
                null,
                workflowContext,
                orgId,
                false,
                Collections.emptyMap(),
                null,
                conn);

        return flattenPositions(positions);
    }

    /**
     * Locates signature positions in the given PDF document according to the provided parameters.
     *
     * <p>Each map in {@code autoSignatureMapList} either refers to an AutoSigPos (by {@code autosigposid}
     * or {@code shortname}) or defines a keyword search directly.</p>
     *
     * <h3>Size Handling</h3>
     * The default width and height come from the {@link SigAnnotation} that belongs to the workflow action type,
     * the {@link WorkflowContext} and {@code orgId}. An entry of {@code signatureSizeOverrides} at the same index as
     * the search map replaces width or height if its absolute value is greater than 1.
     *
     * <h3>Optional Parameters</h3>
     * The input map supports several optional fields to refine the search:
     * <ul>
     *   <li><b>autoSigPosId</b> – ID used to uniquely identify the signature position.</li>
     *   <li><b>searchPhrase</b> – The keyword to search for, relevant for keyword-based lookups.</li>
     *   <li><b>pageMode</b> – Page mode, e.g., {@code all}, {@code first}, {@code last}, {@code custom}.</li>
     *   <li><b>pages</b> – Specific pages to search (only when {@code pageMode = custom}).</li>
     *   <li><b>xAlignment</b>, <b>yAlignment</b> – Alignment of the signature relative to the keyword.</li>
     *   <li><b>teaserText</b> – Optional text to be placed with the signature.</li>
     *   <li><b>isAutoSeal</b> – Whether the signature should be an auto-seal.</li>
     *   <li><b>wflActionTypeId</b> – The workflow action type that determines the signature annotation style.</li>
     * </ul>
     *
     * @param pdfDocument        the PDF document to search in
     * @param documentName       The name of the PDF document (must not be {@code null})
     * @param autoSignatureMapList list of maps that contain search configuration, can be empty
     * @param signatureSizeOverrides optional per-map size overrides, must line up with {@code autoSignatureMapList}
     * @param workflowContext    the configured context used to resolve the signature annotation. May be null.
     * @param orgId              the organization ID needed to resolve the signature annotation.
     * @param checkAllPages      whether all found positions of the {@code all} page mode are collected instead of only the best one.
     * @param additionalInfo     additional parameters used to validate AutoSigPos signer restrictions.
     * @param templateId         template ID used to validate AutoSigPos template restrictions.
     * @return map of found {@link KeywordSignaturePosition}s keyed by AutoSigPos ID.
     * @throws RestException if anything vital is missing or malformed (document, params, alignment, etc.)
     */
    @NotNull
    public static Map<Long, List<KeywordSignaturePosition>> locateSignaturePositions(
            @NotNull PdfDocument pdfDocument,
            @NotNull String documentName,
            @Nullable List<Map<String, Object>> autoSignatureMapList,
            @Nullable List<SignatureSizeOverride> signatureSizeOverrides,
            @Nullable WorkflowContext workflowContext,
            @NotNull Long orgId,
            boolean checkAllPages,
            @Nullable Map<String, Object> additionalInfo,
            @Nullable Long templateId,
            Connection conn)
            throws RestException {

        Objects.requireNonNull(pdfDocument, "The pdfDocument must not be null.");
        Objects.requireNonNull(documentName, "The documentName must not be null.");
        Objects.requireNonNull(orgId, "The orgId must not be null."); // Organization ID has to be provided by the caller.

        if (CollectionUtils.isEmpty(autoSignatureMapList)) {
            return Collections.emptyMap();
        }

        // One locator serves every search map so the deferred "all" methods can run in one pass.
        // It is released only after that pass, at the end of this method.
        SignatureLocator sigPosFinder = new SignatureLocator(pdfDocument);

        // Maps each deferred "all" method to its search map, so the positions it finds can later
        // be labelled with that map's values.
        Map<KeywordSignatureMethod, Map<String, Object>> sigPosMethodMapToCheckAllPages = new HashMap<>();
        int n = autoSignatureMapList.size();
        Map<Long, List<KeywordSignaturePosition>> result = new HashMap<>();

        for (int i = 0; i < n; i++) {

            Map<String, Object> autoSignatureMap = autoSignatureMapList.get(i);

            // Null or empty maps are skipped but still advance i, so overrides keep their index
            // alignment with the remaining maps.
            if (MapUtils.isNullOrEmpty(autoSignatureMap)) {
                continue;
            }

            // Throws if the map names an AutoSigPos reserved for another signer or template, or if
            // a keyword search lacks searchphrase or pagemode. One bad map aborts the whole call.
            AutoSigPosParams autoSigPosParams = parseAutoSigPos(autoSignatureMap, additionalInfo, templateId);
            String xAlignment = autoSigPosParams.getXAlignment();
            String yAlignment = autoSigPosParams.getYAlignment();
            Long wflActionTypeId = autoSigPosParams.getWflActionTypeId();
            String searchPhrase = autoSigPosParams.getSearchPhrase();
            String pageMode = autoSigPosParams.getPageMode();
            Long autoSigPosId = autoSigPosParams.getAutoSigPosId();
            String teaserText = autoSigPosParams.getTeaserText();
            boolean isAutoSeal = autoSigPosParams.isAutoSeal();

            HorizontalAlignment horizontalAlignment = HorizontalAlignment.fromLabel(xAlignment);
            VerticalAlignment verticalAlignment = VerticalAlignment.fromLabel(yAlignment);

            // 2 is the fallback action type, which the warning names the simple signature
            // annotation style.
            if (wflActionTypeId == null) {
              Logger.warn("Workflow action type id unknown for defined automatic signature position. Defaulting to simple signature annotation style");
              wflActionTypeId = 2L;
            }

            // Load annotation style
            int sigGroupForStyle = WorkflActionTypeDao.getSignatureGroup(wflActionTypeId.intValue());
            SigAnnotation sigAnnotationDefaults = ServiceLocator.getInstance().getService(SigAnnotationManager.class)
                    .getAnnotationForContext(sigGroupForStyle, workflowContext, orgId);
            // intValue drops any fraction from the annotation defaults, e.g. 120.6 becomes 120.0.
            // Overrides below keep their fractional part.
            double width = sigAnnotationDefaults.getWidth().intValue();
            double height = sigAnnotationDefaults.getHeight().intValue();

            // Check dimension overrides per search phrase
            if (CollectionUtils.isNotEmpty(signatureSizeOverrides)) {

                // Overrides are matched by position, so entry i applies to search map i. A
                // non-empty list must have an entry for every index reached in this loop, or
                // get(i) throws IndexOutOfBoundsException. A null entry leaves the defaults.
                SignatureSizeOverride sizeOverride = signatureSizeOverrides.get(i);

                if (sizeOverride != null) {

                    if (sizeOverride.getWidth() != null) {
                        double w = sizeOverride.getWidth().doubleValue();
                        // Only values whose magnitude exceeds 1 replace the default. For example,
                        // 0, 0.5 or -1 keep the annotation size, while 1.5 or -200 replace it. A
                        // negative value past that threshold is taken as is.
                        if (Math.abs(w) > 1.0) {
                            width = w;
                        }
                    }

                    if (sizeOverride.getHeight() != null) {
                        double h = sizeOverride.getHeight().doubleValue();
                        if (Math.abs(h) > 1.0) {
                            height = h;
                        }
                    }
                }
            }

            // Create search method
            KeywordSignatureMethod sigPosMethod = new KeywordSignatureMethod(searchPhrase);
            sigPosMethod.setLayout(width, height, horizontalAlignment, verticalAlignment);

            // These anchor values are read with camelCase keys and cast directly. Each must be a
            // Long or absent; an Integer here fails with ClassCastException.
            Long sigAnchorPage = (Long) autoSignatureMap.get("anchorPage");
            Long sigAnchorBoundsTop = (Long) autoSignatureMap.get("anchorTop");
            Long sigAnchorBoundsLeft = (Long) autoSignatureMap.get("anchorLeft");
            Long sigAnchorBoundsWidth = (Long) autoSignatureMap.get("anchorWidth");
            Long sigAnchorBoundsHeight = (Long) autoSignatureMap.get("anchorHeight");
            Long templatePageWidth = (Long) autoSignatureMap.get("templatePageWidth");
            Long templatePageHeight = (Long) autoSignatureMap.get("templatePageHeight");
            Boolean isTemplateKeyword = (Boolean) autoSignatureMap.get("isTemplateKeyword");

            // A missing isTemplateKeyword counts as false. Only template keywords get an expected
            // anchor box and template page size.
            if (isTemplateKeyword != null && isTemplateKeyword) {
                sigPosMethod.setExpectation(sigAnchorPage, sigAnchorBoundsTop, sigAnchorBoundsLeft, sigAnchorBoundsWidth, sigAnchorBoundsHeight,
                        templatePageWidth, templatePageHeight, true);
            }

            // Apply search over one or multiple document pages
            try {
                // Methods in "all" mode are not applied here. They are collected and run together
                // after the loop in a single pass over the pages. The page mode is compared
                // case-insensitively.
                if (pageMode.equalsIgnoreCase("all")) {
                    sigPosMethodMapToCheckAllPages.put(sigPosMethod, autoSignatureMap);
                } else if (pageMode.equalsIgnoreCase("first")) {
                    // Page indices are zero-based, so "first" is index 0.
                    sigPosFinder.applyToPage(0, sigPosMethod);
                } else if (pageMode.equalsIgnoreCase("last")) {
                    int totalPages = pdfDocument.getPageCount();
                    // E.g. a 5-page document gives last index 4.
                    int lastPage = totalPages - 1;
                    sigPosFinder.applyToPage(lastPage, sigPosMethod);
                } else if (pageMode.equalsIgnoreCase("custom")) {

                    // Required for "custom". A missing or empty list is rejected rather than
                    // searching nothing.
                    List<Integer> pageIndices = MapUtils.getList(autoSignatureMap, "pages");

                    if (CollectionUtils.isEmpty(pageIndices)) {
                        throw new RestException("The parameter 'pages' for auto signature is not provided or the list is empty");
                    }

                    sigPosFinder.applyToPages(pageIndices, sigPosMethod);
                } else {
                    throw new RestException("Unknown parameter value of the 'pagemode' for auto signature");
                }
            } catch (ParseException e) {
                // Page parse failures are reported as server errors (500).
                throw new RestException("Could not parse the PDF page", 500, e);
            }

            // Take the best position and add it to the result mapping
            KeywordSignaturePosition keywordSignaturePosition = (KeywordSignaturePosition) sigPosMethod.getBest();

            if (keywordSignaturePosition != null) {
                keywordSignaturePosition.setKeyword(searchPhrase);

                // Here maxWidth carries the AutoSigPos ID and minWidth the workflow action type
                // ID. maxWidth is also the key of the result map, so positions with the same ID
                // end up in one list.
                if(autoSigPosId != null){
                  keywordSignaturePosition.setMaxWidth(autoSigPosId);
                  keywordSignaturePosition.setLabel(teaserText);
                  keywordSignaturePosition.setEnabled(isAutoSeal);
                  // This branch stores the resolved action type, which is 5 for seals or the
                  // fallback 2. The else branch stores the raw wflactiontypeid from the map.
                  keywordSignaturePosition.setMinWidth(wflActionTypeId);
                } else {
                  keywordSignaturePosition.setMaxWidth(MapUtils.getLong(autoSignatureMap, "autosigposid"));
                  keywordSignaturePosition.setLabel(MapUtils.getString(autoSignatureMap, "teasertext"));
                  keywordSignaturePosition.setEnabled(MapUtils.getBoolean(autoSignatureMap, "isautoseal"));
                  keywordSignaturePosition.setMinWidth(MapUtils.getLong(autoSignatureMap, "wflactiontypeid"));
                }

                // A list is created only right before a position is added to it, so every list in
                // the result holds at least one entry.
                if (CollectionUtils.isEmpty(result.get(keywordSignaturePosition.getMaxWidth()))) {
                    result.put(keywordSignaturePosition.getMaxWidth(), new ArrayList<>());
                }

                List<KeywordSignaturePosition> sigPosList = result.get(keywordSignaturePosition.getMaxWidth());
                sigPosList.add(keywordSignaturePosition);
            }
        }

        // Find best position for pages flagged with 'ALL' pages, iff there is any
        if (CollectionUtils.isMapNotEmpty(sigPosMethodMapToCheckAllPages)) {

            Logger.info("[AUTO-SIG-POS] Find best signature position in " + sigPosFinder.getPageCount()
                    + " rendered pages for methods " + sigPosMethodMapToCheckAllPages.keySet() + ".");

            long startTime = System.currentTimeMillis();
            // Runs all deferred methods together. Their results are read afterwards, either in
            // full or best-only.
            sigPosFinder.applyAllMethods(sigPosMethodMapToCheckAllPages.keySet());

            if (checkAllPages) {
                // Collect every found position of each method
                searchAllPages(sigPosMethodMapToCheckAllPages, sigPosFinder, result);
            } else {
                // Only take the best position of each method
                applyPreviewPositions(sigPosMethodMapToCheckAllPages, result);
            }

            Logger.info("[AUTO-SIG-POS] Found best signature positions in " + (System.currentTimeMillis() - startTime)
                    + "ms.");

            // Logs the whole result map, including positions from first, last and custom page
            // modes.
            logSignaturePositions(result, sigPosMethodMapToCheckAllPages);
        }

        sigPosFinder.release();

        return result;
    }

    /**
     * Logs the total count, then page and coordinates of every position per AutoSigPos ID.
     */
    private static void logSignaturePositions(
            Map<Long, List<KeywordSignaturePosition>> signaturePositionPreviews,
            Map<KeywordSignatureMethod, Map<String, Object>> sigPosMethodMapToCheckAllPages) {

        if (signaturePositionPreviews.isEmpty()) {
            Logger.info("[AUTO-SIG-POS] No signature positions found for methods " + sigPosMethodMapToCheckAllPages.keySet());
        } else {
            int numberOfSignaturePositions = signaturePositionPreviews.values().stream().mapToInt(List::size).sum();
            Logger.info("[AUTO-SIG-POS] Found " + numberOfSignaturePositions + " signature positions for methods "
                    + sigPosMethodMapToCheckAllPages.keySet());

            for (List<KeywordSignaturePosition> sigPositionPreviews : signaturePositionPreviews.values()) {

                if (sigPositionPreviews.isEmpty()) {
                    String emptyMessage = "[AUTO-SIG-POS] Found empty signature position list \u2013 skipping.";
                    Logger.info(emptyMessage);
                    continue;
                }

                KeywordSignaturePosition firstPreview = sigPositionPreviews.get(0);
                String searchPhrase = firstPreview.getKeyword();

                Logger.info("[AUTO-SIG-POS] Found " + sigPositionPreviews.size() + " signature positions for searchphrase \""
                        + searchPhrase + '"');

                for (KeywordSignaturePosition sigPositionPreview : sigPositionPreviews) {

                    // Page indices are zero-based, so one is added for the log, e.g. index 0 is
                    // logged as page 1.
                    int page = sigPositionPreview.getPage() + 1;
                    double x = sigPositionPreview.getBounds().getX();
                    double y = sigPositionPreview.getBounds().getY();

                    Logger.info("[AUTO-SIG-POS] Signature position for \"" + searchPhrase + "\" at page " + page
                            + " at position (" + x + ", " + y + ')');
                }
            }
        }
    }

    /**
     * Collects every position each deferred method found across all pages into results keyed by
     * AutoSigPos ID.
     */
    private static void searchAllPages(@NotNull Map<KeywordSignatureMethod, Map<String, Object>> sigPosMethodMapToCheckAllPages,
                                       @NotNull SignatureLocator pdfSigPosFinder,
                                       @NotNull Map<Long, List<KeywordSignaturePosition>> results)
            throws RestException {

        Objects.requireNonNull(pdfSigPosFinder, "The pdfSigPosFinder must not be null.");
        Objects.requireNonNull(results, "The result mapping autoSigPosIDs to the found signature positions in the document must not be null.");

        // An empty map is rejected. locateSignaturePositions calls this only when the map holds at
        // least one method.
        if (CollectionUtils.isMapEmpty(sigPosMethodMapToCheckAllPages)) {
            throw new RestException("The sigPosMethodMapToCheckAllPages must not be null.");
        }

        try {

            for (Map.Entry<KeywordSignatureMethod, Map<String, Object>> sigPosEntry : sigPosMethodMapToCheckAllPages.entrySet()) {

                KeywordSignatureMethod currentMethod = sigPosEntry.getKey();
                Map<String, Object> autoSignatureMap = sigPosEntry.getValue();

                List<SignaturePosition> signaturePositionPreviews = (List<SignaturePosition>) pdfSigPosFinder.findAllPagePositions(currentMethod);

                collectPreviewPositions(signaturePositionPreviews, autoSignatureMap, results);
            }
        } catch (ParseException e) {
            throw new RestException("Error during search for signature positions.", e);
        }
    }

    /**
     * Adds only the best position of each deferred method.
     */
    private static void applyPreviewPositions(@NotNull Map<KeywordSignatureMethod, Map<String, Object>> sigPosMethodMapToCheckAllPages,
                                              Map<Long, List<KeywordSignaturePosition>> results)
            throws RestException {

        Objects.requireNonNull(results, "The result mapping autoSigPosIDs to the found signature positions in the document must not be null.");

        if (CollectionUtils.isMapEmpty(sigPosMethodMapToCheckAllPages)) {
            throw new RestException("The sigPosMethodMapToCheckAllPages must not be null.");
        }

        for (Map.Entry<KeywordSignatureMethod, Map<String, Object>> sigPosEntry : sigPosMethodMapToCheckAllPages.entrySet()) {

            KeywordSignatureMethod currentMethod = sigPosEntry.getKey();
            SignaturePosition bestSigPosPreview = currentMethod.getBest();
            Map<String, Object> autoSignatureMap = sigPosEntry.getValue();

            // instanceof is false for null, so a method without a match adds nothing.
            if (bestSigPosPreview instanceof KeywordSignaturePosition) {
                KeywordSignaturePosition bestKeywordSigPosPreview = (KeywordSignaturePosition) bestSigPosPreview;
                addPosition(bestKeywordSigPosPreview, autoSignatureMap, results);
            }
        }
    }

    /**
     * Adds all positions of one method to results, numbering them in the order found.
     */
    private static void collectPreviewPositions(@NotNull List<SignaturePosition> signaturePositionPreviews,
                                                @NotNull Map<String, Object> autoSignatureMap,
                                                @NotNull Map<Long, List<KeywordSignaturePosition>> results) {

        Objects.requireNonNull(signaturePositionPreviews, "The sigPosPreviews must not be null.");
        Objects.requireNonNull(autoSignatureMap, "The autoSignatureMap must not be null.");
        Objects.requireNonNull(results, "The result mapping autoSigPosIDs to the found signature positions in the document must not be null.");

        // Running index of the positions in the order they were found
        long priority = 0L;

        for (SignaturePosition sigPosPreview : signaturePositionPreviews) {

            // Every position found by a keyword method must be a KeywordSignaturePosition; any
            // other type fails this cast with ClassCastException.
            KeywordSignaturePosition keywordSigPosPreview = (KeywordSignaturePosition) sigPosPreview;
            // priority counts 0, 1, 2, ... in the order the positions were found and is stored in
            // the position's timeout field.
            applyAutoSignatureParams(keywordSigPosPreview, autoSignatureMap, priority++);

            if (CollectionUtils.isEmpty(results.get(keywordSigPosPreview.getMaxWidth()))) {
                results.put(keywordSigPosPreview.getMaxWidth(), new ArrayList<>());
            }

            results.get(keywordSigPosPreview.getMaxWidth()).add(keywordSigPosPreview);
        }
    }

    private static void addPosition(@NotNull KeywordSignaturePosition sigPosPreview,
                                    @NotNull Map<String, Object> autoSignatureMap,
                                    @NotNull Map<Long, List<KeywordSignaturePosition>> results) {

        Objects.requireNonNull(sigPosPreview, "The pdfAutoSigPosPosition must not be null.");
        Objects.requireNonNull(autoSignatureMap, "The autoSignatureMap must not be null.");
        Objects.requireNonNull(results, "The result mapping autoSigPosIDs to the found signature positions in the document must not be null.");

        // A single best position gets priority 0.
        applyAutoSignatureParams(sigPosPreview, autoSignatureMap, 0L);

        if (CollectionUtils.isEmpty(results.get(sigPosPreview.getMaxWidth()))) {
            results.put(sigPosPreview.getMaxWidth(), new ArrayList<>());
        }

        results.get(sigPosPreview.getMaxWidth()).add(sigPosPreview);
    }

    private static void applyAutoSignatureParams(@NotNull KeywordSignaturePosition pdfAutoSigPosPosition,
                                                 @NotNull Map<String, Object> autoSignatureMap,
                                                 @Nullable Long priority) {

        Objects.requireNonNull(pdfAutoSigPosPosition, "The pdfAutoSigPosPosition must not be null.");
        Objects.requireNonNull(autoSignatureMap, "The autoSignatureMap must not be null.");

        // Copies the search map onto the position's fields. maxWidth holds the AutoSigPos ID and
        // serves as the result key, timeout holds the priority, color the signer name, sortOrder
        // the workflow step ID, fontName and fontStyle the signer's first and last name, and
        // required the auto-completion flag. Readers of the result must read these fields the same
        // way.
        pdfAutoSigPosPosition.setMaxWidth(MapUtils.getLong(autoSignatureMap, "autosigposid"));
        pdfAutoSigPosPosition.setKeyword(MapUtils.getString(autoSignatureMap, "searchphrase"));
        pdfAutoSigPosPosition.setTimeout(priority);
        pdfAutoSigPosPosition.setLabel(MapUtils.getString(autoSignatureMap, "teasertext"));
        pdfAutoSigPosPosition.setEnabled(MapUtils.getBoolean(autoSignatureMap, "isautoseal"));
        pdfAutoSigPosPosition.setMinWidth(MapUtils.getLong(autoSignatureMap, "wflactiontypeid"));
        pdfAutoSigPosPosition.setColor(MapUtils.getString(autoSignatureMap, "signername"));
        pdfAutoSigPosPosition.setSortOrder(MapUtils.getLong(autoSignatureMap, "workflowstepid"));
        pdfAutoSigPosPosition.setFontName(MapUtils.getString(autoSignatureMap, "signerFirstName"));
        pdfAutoSigPosPosition.setFontStyle(MapUtils.getString(autoSignatureMap, "signerLastName"));
        pdfAutoSigPosPosition.setRequired(MapUtils.getBoolean(autoSignatureMap, "isautocompletion"));
    }

    /**
     * Returns every position of every ID in one list, never null. Empty or null lists are skipped,
     * and the order of IDs follows HashMap iteration.
     */
    @NotNull
    private static List<KeywordSignaturePosition> flattenPositions(
            @Nullable Map<Long, List<KeywordSignaturePosition>> groupedPositions) {

        if (CollectionUtils.isMapEmpty(groupedPositions)) {
            return Collections.emptyList();
        }
        return groupedPositions.entrySet().stream()
                .filter(entry -> CollectionUtils.isNotEmpty(entry.getValue()))
                .flatMap(entry -> entry.getValue().stream())
                .collect(Collectors.toList());
    }

    /**
     * Creates PDF form fields to set values in the result signature document.
     *
     * @param formData form data to be filled in
     * @param doc PDF document
     * @param paramsMap map containing the field values
     * @param documentLabel language used to resolve the field labels
     * @return the form fields
     * @throws PdfException if an error occurs during PDF processing
     * @throws RestException if a form field cannot be created
     * @throws ServiceException if an error occurs during service processing
     */
    public static List<WidgetField> createFormFields(ItemListTO formData, PdfDocument doc, Map<Integer, String> paramsMap, String documentLabel)
            throws PdfException, RestException, ServiceException {

        List<WidgetField> result = new ArrayList<>();

        for (BaseEntityTO field : formData.getItems()) {
            // Access field metadata
            FormFieldMetadata metadata = field.getMetadata();

            PdfPage page = doc.getPage(field.getPage().intValue());
            // A field without an entry in paramsMap gets a null value. For checkboxes,
            // Boolean.valueOf turns null or anything other than "true" in any case into false.
            String fieldValue = paramsMap.get(field.getId());
            Integer dataType = PersonDataTypeConstants.toDataType(metadata.getDataType());

            WidgetField widget;
            try {

                if (PersonDataTypeConstants.TEXT.equals(dataType) || PersonDataTypeConstants.MULTILINE_TEXT.equals(dataType)) {

                    // Form field datatype could be a simple or multiline text

                    boolean multiline = false;
                    if (PersonDataTypeConstants.MULTILINE_TEXT.equals(dataType)) {
                        multiline = true;
                    }

                    // The field's Y is subtracted from the page height. For example, a field at y
                    // 100 on an 842-unit-high page gets y 742. All coordinates are cut to whole
                    // units by intValue.
                    widget = new PdfTextField(
                            field.getName(),
                            fieldValue,
                            field.getPage(),
                            new PdfRectangle(
                                    field.getX().intValue(),
                                    page.getHeight() - field.getY().intValue(),
                                    field.getWidth().intValue(),
                                    field.getHeight().intValue()
                            ), multiline);
                    widget.setRotation(0);

                } else if (PersonDataTypeConstants.BOOLEAN_TYPE.equals(dataType)) {

                    // Checkbox type

                    widget = new FlaggedFormField(
                            field.getName(),
                            Boolean.valueOf(fieldValue),
                            field.getPage(),
                            new PdfRectangle(
                                    field.getX().intValue(),
                                    page.getHeight() - field.getY().intValue(),
                                    field.getWidth().intValue(),
                                    field.getHeight().intValue()
                            ));

                    // Get configured label text
                    if (metadata.getLabel() != null) {
                        // When a label is configured, its text in documentLabel replaces the field
                        // name as the widget's name.
                        widget.setName(metadata.getLabel().getText(documentLabel));
                    }

                    widget.setRotation(1);

                } else {
                    // Any datatype other than text, multiline text or boolean is rejected. The
                    // catch below wraps this error as well.
                    throw new RestException("Form field datatype '" + metadata.getDataType() + "' unknown");
                }
            } catch (PdfException | RestException e) {
                // PDF and REST errors are both rethrown carrying the field name and label, so
                // callers see which field failed.
                throw new RestException("Error create pdf form field: " +
                        "name:'" + field.getName() + "', label:'"
                        + (metadata.getLabel() != null ? metadata.getLabel().getText(documentLabel) : null) + "'", e);
            }

            result.add(widget);
        }

        return result;
    }

    /**
     * Converts a mapping from autoSigPosIDs to signature positions in the document into a flat list of the signature positions for the entire document.
     *
     * @param resultMapping contains signature positions keyed by autoSigPosIDs
     * @return not null flat list of the signature positions for the entire document
     */
    @NotNull
    public static List<PositionEntry> wrapPositions(@NotNull Map<Long, List<KeywordSignaturePosition>> resultMapping)
            throws RestException {

        // A null or empty mapping yields an empty list.
        if (CollectionUtils.isMapEmpty(resultMapping)) {
            return Collections.emptyList();
        }

        List<PositionEntry> positions = new ArrayList<>();
        for (Map.Entry<Long, List<KeywordSignaturePosition>> entry : resultMapping.entrySet()) {

            Long autoSigPosId = entry.getKey();

            for (KeywordSignaturePosition position : entry.getValue()) {
                // Each position is paired with the ID it was grouped under.
                positions.add(new PositionEntry(position, autoSigPosId));
            }
        }
        return positions;
    }

    /**
     * Values resolved from one search map. They are either copied from a named AutoSigPos after
     * validation or taken from a plain keyword search.
     */
    private static class AutoSigPosParams {
        private Long autoSigPosId;
        private String searchPhrase;
        private String pageMode;
        private String xAlignment;
        private String yAlignment;
        private Long wflActionTypeId;
        private String teaserText;
        private boolean autoSeal;

        public Long getAutoSigPosId() {
            return autoSigPosId;
        }

        public String getSearchPhrase() {
            return searchPhrase;
        }

        public void setSearchPhrase(String searchPhrase) {
            this.searchPhrase = searchPhrase;
        }

        public String getPageMode() {
            return pageMode;
        }

        public void setPageMode(String pageMode) {
            this.pageMode = pageMode;
        }

        public String getXAlignment() {
            return xAlignment;
        }

        public void setXAlignment(String xAlignment) {
            this.xAlignment = xAlignment;
        }

        public String getYAlignment() {
            return yAlignment;
        }

        public void setYAlignment(String yAlignment) {
            this.yAlignment = yAlignment;
        }

        public Long getWflActionTypeId() {
            return wflActionTypeId;
        }

        public void setWflActionTypeId(Long wflActionTypeId) {
            this.wflActionTypeId = wflActionTypeId;
        }

        public String getTeaserText() {
            return teaserText;
        }

        public void setTeaserText(String teaserText) {
            this.teaserText = teaserText;
        }

        public boolean isAutoSeal() {
            return autoSeal;
        }

        public void setAutoSeal(boolean autoSeal) {
            this.autoSeal = autoSeal;
        }
    }

    /**
     * This method return object with automatic signature position (id or shortName) parameters or searchphrase parameters
     * for find signature position in the PDF document. If neither autoSigPosId nor shortName is given,
     * the searchphrase parameters must be explicitly specified.
     *
     * @param autoSigPosMap An automatic signature position object, which includes the ID or short name and optional keyword phrase.
     * @param workflowParams defaults valid for the whole workflow
     * @param templateId template id
     * @return the parameters of the automatic signature position.
     * @throws RestException If the input is invalid or does not meet required parameters.
     */
    @NotNull
    private static AutoSigPosParams parseAutoSigPos(@NotNull Map<String, Object> autoSigPosMap,
                                                    @Nullable Map<String, Object> workflowParams,
                                                    @Nullable Long templateId) throws RestException {
        if (CollectionUtils.isMapEmpty(autoSigPosMap)) {
            throw new RestException("The provided map with automatic signature position information must not be null or empty");
        }

        String autoSigPosId = java.util.Objects.toString(autoSigPosMap.get("autosigposid"), null);
        String shortName = java.util.Objects.toString(autoSigPosMap.get("shortname"), null);

        // A map naming an AutoSigPos by ID or short name goes through signer and template
        // validation. Any other map must be a complete keyword search.
        if (autoSigPosId != null || shortName != null) {
            return buildAutoSigPos(autoSigPosMap, workflowParams, templateId);
        }

        return parseSearchPhraseParams(autoSigPosMap);
    }

    @NotNull
    private static AutoSigPosParams buildAutoSigPos(@NotNull Map<String, Object> autoSigPosMap,
                                                    @Nullable Map<String, Object> additionalInfo,
                                                    @Nullable Long templateId) throws RestException {
        Long autoSigPosId = MapUtils.getLong(autoSigPosMap, "autosigposid");
        String shortName = MapUtils.getString(autoSigPosMap, "shortname");

        // Both values are read again from the map here, so this method also rejects direct calls
        // that name neither.
        if (autoSigPosId == null && shortName == null) {
            throw new RestException("The provided autoSigPosId and shortName are null. At least one parameter is required.");
        }

        AutoSigPosParams autoSigPosParams = new AutoSigPosParams();

        // Temporarily fill in the rest of the parameters into the autoSigPos to apply a validation before using the parameters further
        AutoSigPos autoSigPos = new AutoSigPos();
        autoSigPos.setId(autoSigPosId);
        autoSigPos.setShortName(shortName);
        autoSigPos.setSignerName(MapUtils.getString(autoSigPosMap, "signername"));
        autoSigPos.setWorkflowStepId(MapUtils.getLong(autoSigPosMap, "workflowstepid"));
        autoSigPos.setTemplateKeyword(MapUtils.getBoolean(autoSigPosMap, "istemplatekeyword"));
        autoSigPos.setTemplateId(MapUtils.getLong(autoSigPosMap, "templateid"));
        autoSigPos.setSearchPhrase(MapUtils.getString(autoSigPosMap, "searchphrase"));
        autoSigPos.setPageMode(MapUtils.getString(autoSigPosMap, "pagemode"));
        autoSigPos.setYAlignment(MapUtils.getString(autoSigPosMap, "yalignment"));
        autoSigPos.setXAlignment(MapUtils.getString(autoSigPosMap, "xalignment"));
        autoSigPos.setTeaserText(MapUtils.getString(autoSigPosMap, "teasertext"));
        autoSigPos.setAutoSeal(MapUtils.getBoolean(autoSigPosMap, "isautoseal"));
        autoSigPos.setWflActionTypeId(MapUtils.getLong(autoSigPosMap, "wflactiontypeid"));

        validateSignerAndTemplate(autoSigPos, additionalInfo, templateId);

        autoSigPosParams.setSearchPhrase(autoSigPos.getSearchPhrase());
        autoSigPosParams.setPageMode(autoSigPos.getPageMode());
        autoSigPosParams.setXAlignment(autoSigPos.getXAlignment());
        autoSigPosParams.setYAlignment(autoSigPos.getYAlignment());
        autoSigPosParams.setTeaserText(autoSigPos.getTeaserText());
        autoSigPosParams.setAutoSeal(autoSigPos.getAutoSeal().booleanValue());

        // Seals use action type 5 whatever wflactiontypeid holds. Without a seal and without an
        // action type the field stays null, and locateSignaturePositions falls back to 2.
        if (autoSigPos.isAutoSeal()) {
            autoSigPosParams.setWflActionTypeId(5L); // for seals
        } else if (autoSigPos.getWflActionTypeId() != null) {
            autoSigPosParams.setWflActionTypeId(autoSigPos.getWflActionTypeId());
        }

        return autoSigPosParams;
    }

    /**
     * Validates signer and template parameters of the provided AutoSigPos object against the additional parameters.
     *
     * Validation includes
     * - if the AutoSigPos is reserved for a signer, the first signer in the additional parameters must be that signer,
     * - if the AutoSigPos is bound to a template, the template id must be equal to the AutoSigPos templateId.
     *
     * @param autoSigPos AutoSigPos object that contains the parameters to validate.
     * @param additionalInfo An additional parameters to validate against the implicit parameters in the AutoSigPos object.
     * @param templateId template id from the request
     * @throws RestException If there are any issues like missing required fields or mismatched values in the provided maps.
     */
    private static void validateSignerAndTemplate(@NotNull AutoSigPos autoSigPos,
                                                  @Nullable Map<String, Object> additionalInfo,
                                                  @Nullable Long templateId)
            throws RestException {

        Objects.requireNonNull(autoSigPos, "The autoSigPos must not be null.");

        if(!MapUtils.isNullOrEmpty(additionalInfo)){
            MapUtils.getMapList(additionalInfo, "signers");
            List<Map<String, Object>> signers = MapUtils.getMapList(additionalInfo, "signers");

            if(!CollectionUtils.isEmpty(signers)) {
                // Only the first signer in the signers list is compared with the reserved signer
                // name.
                Map<String, Object> signer = signers.get(0);
                String signerName = (String) signer.get("name");

                // The check applies only when the AutoSigPos names a signer with text; otherwise
                // any signer may use it.
                if (StringUtil.hasText(autoSigPos.getSignerName()) && !signerName.equals(autoSigPos.getSignerName())) {
                    throw new RestException("The specified AutoSigPos is assigned reserved exclusively for a specific signer and cannot " +
                                                    "be used for this one. AutoSigPosID: " + autoSigPos.getId());
                }
            }
        }

        // Applies only when the template restriction flag is TRUE. Then the request's templateId
        // must equal the AutoSigPos template ID, and null on both sides counts as equal.
        if (Boolean.TRUE.equals(autoSigPos.getTemplateKeyword()) && !Objects.equals(autoSigPos.getTemplateId(), templateId)) {
            throw new RestException("The specified AutoSigPos is assigned to a specific template." +
                    " Only workflows that get started via this template can use this AutoSigPos." +
                    " AutoSigPosID: " + autoSigPos.getId());
        }
    }

    /**
     * Parses and validates the search phrase parameters of an automatic signature position from a map,
     * ensuring required fields are present.
     *
     * @param autoSigPosMap The map containing the search phrase parameters (search phrase, page mode, alignment, etc.).
     * @return An {@link AutoSigPosParams} object with all necessary fields populated.
     * @throws RestException If required parameters are missing or invalid.
     */
    @NotNull
    private static AutoSigPosParams parseSearchPhraseParams(@NotNull Map<String, Object> autoSigPosMap) throws RestException {

        if (CollectionUtils.isMapEmpty(autoSigPosMap)) {
            throw new RestException("The provided map with automatic signature position information must not be null or empty");
        }

        // Unlike the named path, searchphrase and pagemode are mandatory here. Alignments stay
        // null when absent, and teaser text is not set.
        String searchPhrase = java.util.Objects.toString(autoSigPosMap.get("searchphrase"), null);
        if (searchPhrase == null) {
            throw new RestException("The parameter 'searchPhrase' for auto signature is not provided");
        }

        String pageMode = java.util.Objects.toString(autoSigPosMap.get("pagemode"), null);
        if (pageMode == null) {
            throw new RestException("The parameter 'pagemode' for auto signature is not provided");
        }

        AutoSigPosParams autoSigPosParams = new AutoSigPosParams();
        autoSigPosParams.setSearchPhrase(searchPhrase);
        autoSigPosParams.setPageMode(pageMode);
        autoSigPosParams.setXAlignment(MapUtils.getString(autoSigPosMap, "xalignment"));
        autoSigPosParams.setYAlignment(MapUtils.getString(autoSigPosMap, "yalignment"));

        // If isautoseal is set, the seal action type is used
        boolean autoSeal = MapUtils.isTrue(autoSigPosMap, "isautoseal");

        // Otherwise the wflactiontypeid value is used, if present
        if(autoSeal){
            // Same rule as buildAutoSigPos: a seal forces action type 5.
            autoSigPosParams.setWflActionTypeId(5L); // for seals
        } else if(autoSigPosMap.get("wflactiontypeid") != null){
            autoSigPosParams.setWflActionTypeId(MapUtils.getLong(autoSigPosMap, "wflactiontypeid"));
        }

        return autoSigPosParams;
    }

    /**
     * Finds occurrences of a given keyword within a PDF document.
     *
     * @param bytes the PDF document in byte array format
     * @param searchKeyword the keyword to search for - must not be {@code null}
     * @return a sorted list of {@link Map} objects containing occurrence data.
     * @throws RestException thrown if the document can not be parsed or any other unhandled exception occurs
     */
    public static List<Map<String, Object>> findKeywordOccurrences(byte[] bytes, @NotNull String searchKeyword)
            throws RestException {

        Objects.requireNonNull(searchKeyword, "Keyword occurrences could not be processed. searchKeyword is null");

        PdfDocument doc = null;
        try {
            doc = new PdfDocument(bytes);
        } catch (ParseException | PdfException e) {
            // Unparsable input is reported as 422 here, unlike the 500 used in
            // findSignaturePositions.
            throw new RestException("Error parsing the PDF document: " + e.getMessage(), 422, e);
        }

        SignatureLocator locator = new SignatureLocator(doc);
        List<KeywordSignaturePosition> found = (List<KeywordSignaturePosition>) locator.findAllPositions(
                SignatureLocator.buildKeywordSearch(searchKeyword).keySet(), true);

        SignatureLocator.alignChunks(searchKeyword, found);

        // Map the found positions to a list of key-value pairs containing keyword information
        return found.stream()
                .map(SignatureLocator::toPropertyMap)
                .sorted(SignatureLocator::compareByPosition)
                .collect(Collectors.toList());
    }
}
