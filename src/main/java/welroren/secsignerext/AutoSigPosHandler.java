/*
 * Serves REST calls for the automatic signature positions of the caller's organisation. GET lists
 * all positions or returns one by id. An update call creates, edits or reorders positions, or
 * searches documents for positions. DELETE removes a set of ids. Each path asserts a data right,
 * works through the AutoSigPosDao from the ServiceLocator and leaves its answer in the inherited
 * result map, which getEmptyHtml renders afterwards and so needs a prior handleRequest on the same
 * instance.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.AutoSigPos;
import welroren.workflow.bo.WorkflDocTmplt;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflowConf;

public class AutoSigPosHandler extends WorkflowSignatureBase {

    /**
     * Workflow configuration of the caller's organisation. handleRequest loads it before building
     * the result, and getEmptyHtml reads it for the %useautosigpos% placeholder; it stays null
     * until a GET has been handled.
     */
    private WorkflowConf workflowConf;


    /**
     * Every HTTP method is accepted; the handlers pick the operation from the number of path
     * parameters.
     */
    private static final Set<Integer> allowedMethods = ALL_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods() {
        return allowedMethods;
    }

    /**
     * GET with one path parameter returns the details of that id, and with none the full list; any
     * other count is rejected. The configuration is loaded in both branches because getEmptyHtml
     * reads it afterwards.
     */
    @Override
    protected void handleRequest(RequestContext context, Connection conn) throws SQLException, ServiceException, RestException {
        if (getParamCount() == 1) {
            workflowConf = loadWorkflowConf(getOrgId(), context, conn);
            result = getDetails(getLongParam(0), context, conn);
        } else if (getParamCount() == 0) {
            workflowConf = loadWorkflowConf(getOrgId(), context, conn);
            result = list(context, conn);
        } else {
            throw wrongParameterCount();
        }
    }

    /**
     * With one path parameter, a non-empty SignaturePosition segment turns the call into a
     * document search; otherwise the parameter is the id to update. With none, an "order" request
     * parameter means reordering and its absence means creating. Input ValidationExceptions are
     * rethrown as RestException.
     */
    @SuppressWarnings("SpellCheckingInspection")
    @Override
    protected void handleUpdate(RequestContext context, Connection conn) throws SQLException, ServiceException, RestException {
        try {
            if (getParamCount() == 1) {
                // if SignaturePosition param is set, do search
                if (!StringUtil.isNullOrEmpty(params.findSegment("SignaturePosition"))) {
                    // prevent finding signature positions in documents if the options are disabled in the licence
                    if (!context.getLicence().isSigPosNavigatorEnabled()) {
                        // The licence option is checked before any search parameter is read, so a
                        // disabled option yields 403 whatever the request contains.
                        Logger.logError("Signature position navigator is not enabled in your licence file. Please call " + "Example Vendor for a licence upgrade.");
                        throw new RestException("Cannot find signature positions in document because the licence option 'sig-pos-navigator' is not enabled!", 403);
                    }
                    // The documents come from the "docs" list of the request parameters; the
                    // keyword and both alignments are read decoded from request parameters of the
                    // same names.
                    final SignatureSearchParametersTO searchParams = SignatureSearchParametersTO.of(
                            MapUtils.getList(getParameters(), "docs"),
                            getRequestParamDecoded("searchKeyword"),
                            getRequestParamDecoded("horizontalAlign"),
                            getRequestParamDecoded("verticalAlign"));
                    result = search(searchParams, context, conn);
                } else {
                    final Long autoSigPosId = getLongParam(0);
                    result = update(autoSigPosId, context, conn);
                }
            } else if (getParamCount() == 0) {
                if (hasRequestParam("order")) {
                    updateOrder(getLongList("order"), context, conn);
                } else {
                    result = create(context, conn);
                }
            } else {
                throw wrongParameterCount();
            }
            // Runs after every branch that finishes normally, search and reorder included; an
            // exception skips it.
            ServiceLocator.getInstance().getService(AutoSigPosDao.class).reset();
        } catch (ValidationException validationEx) {
            // Only ValidationException is converted here; SQL, service and other REST exceptions
            // pass through unchanged.
            throw new RestException("Error while sanitizing input values. Reason: " + validationEx.getLocalizedMessage(), validationEx);
        }
    }

    /**
     * DELETE takes exactly one path parameter, read as an array of ids.
     */
    @Override
    protected void handleDelete(RequestContext context, Connection conn) throws RestException {
        if (getParamCount() == 1) {
            deleteAll(getLongArrayParam(0), context, conn);
        } else {
            throw wrongParameterCount();
        }
    }

    /**
     * With one path parameter, the create/update dialog is followed by the details pattern, filled
     * from the result merged with the %useautosigpos% flag. Otherwise each list entry first gets
     * an "action" text and the list is rendered through the "autosigpos" map template.
     */
    @Override
    public StringBuilder getEmptyHtml() {
        Map<String, Object> translation = new HashMap<>();
        // The flag becomes the string "true" or "false".
        translation.put("%useautosigpos%", String.valueOf(workflowConf.isAutoSigPosEnabled()));

        StringBuilder autoSigPosTemplate = new StringBuilder(loadPattern("pattern/pattern_autosigpos_create_update_dialog.html"));

        if (getParamCount() == 1) {
            autoSigPosTemplate.append(loadPattern("pattern/pattern_autosigpos_details.html"));
            StringUtil.replacePatternsFlagged(autoSigPosTemplate, MapMerger.merge(toStringMap(result), translation), false);
        } else {
            final Long orgId = getOrgId();
            for (final Object autoSigPosObj : result.values()) {
                // Auto-seal entries keep this default. For other entries it is replaced by a text
                // that appends the signature type message for the entry's action type id, in the
                // user's language: isautoseal 0 with wflactiontypeid 2 gives "80003006 " followed
                // by the message for type 2.
                String actionType = "80003005";
                final Map<String, Object> autoSigPos = (Map<String, Object>)autoSigPosObj;
                if (MapUtils.getLong(autoSigPos, "isautoseal") != 1) {
                    final String signatureType = WorkflowMessages.getSignatureTypeMessage(((Long)autoSigPos.get("wflactiontypeid")).intValue(), getLanguageCode(), orgId);
                    actionType = String.format("80003006 %s", signatureType);
                }
                // Written into the result entry itself, so the key is part of the data rendered
                // below.
                autoSigPos.put("action", actionType);
            }
            // The list is rendered and translated first; the flag is then substituted across the
            // whole builder, including the dialog pattern loaded above.
            autoSigPosTemplate.append(this.translateTemplate(renderMap(result, "autosigpos", true)));
            StringUtil.replacePatternsFlagged(autoSigPosTemplate, translation, false);
        }

        return autoSigPosTemplate;
    }

    //  ############################## Auxiliary REST method handlers

    private Map<String, Object> search(@NotNull final SignatureSearchParametersTO searchParams, RequestContext context, Connection conn) throws RestException, ServiceException, SQLException {
        // Access to every listed document or template is checked before the DAO query, so a single
        // failing check aborts the whole search. An empty position map yields an empty result.
        Objects.requireNonNull(searchParams, "The provided search parameters must not be null.");

        // check access rights on each distinct signature document
        resolveEntries(searchParams, context, conn);

        // find signature positions matching the search conditions
        final Map positions = ServiceLocator.getInstance().getService(AutoSigPosDao.class).mapSignersByGroup(
                searchParams.getDocs(), searchParams.getSearchPhrase(), searchParams.getXAlignment(), searchParams.getYAlignment(), getOrgId());

        if (CollectionUtils.isMapEmpty(positions)) {
            return Collections.emptyMap();
        }
        // The non-empty DAO map is turned into a list, wrapped in a SignaturePositionsTO and
        // flattened into the result map.
        final List positionList = AutoSigPosFinder.wrapPositions(positions);
        // transform business object into transfer object based map
        return BaseTransferObject.toMap(new SignaturePositionsTO(positionList));
    }

    /**
     * Walks the requested entries in order. An entry whose template flag is Boolean.TRUE is
     * checked as a template, and a false or null flag is treated as a document; the first failing
     * check ends the loop.
     */
    private void resolveEntries(@NotNull final SignatureSearchParametersTO searchParams, RequestContext context, Connection conn) throws RestException, ServiceException, SQLException {
        Objects.requireNonNull(searchParams, "The provided search parameters must not be null.");

        for (final DocumentIdTO docTo : searchParams.getDocs()) {
            if (Boolean.TRUE.equals(docTo.getTemplate())) {
                checkTemplateAccess(docTo, context, conn);
            } else {
                resolveDocument(docTo, context, conn);
            }
        }
    }

    /**
     * Checks the access rights to a template document id.
     *
     * @param docTo The foreign document id given as a TO object.
     * @throws RestException Thrown if the rights don't allow access to the document template.
     */
    private void checkTemplateAccess(DocumentIdTO docTo, RequestContext context, Connection conn) throws RestException {
        // The template flag is true on this path, so the service result is cast to a template, and
        // the right is requested for that template's id.
        final WorkflDocTmplt docTmpl = (WorkflDocTmplt)ServiceLocator.getInstance().getService(WorkflowDocumentService.class).getDocumentOrTemplate(docTo.getDocId(), docTo.getTemplate());

        grantRight(docTmpl.getId(), "welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateDetails");
    }

    /**
     * Checks the access rights to a document id.
     *
     * @param docTo The foreign document id given as a TO object.
     * @throws RestException Thrown if the rights don't allow access to the document.
     */
    private void resolveDocument(DocumentIdTO docTo, RequestContext context, Connection conn) throws RestException, ServiceException, SQLException {

        // The entry's flag is false or null here; the loaded document goes to the inherited access
        // check.
        final WorkflDocument document = (WorkflDocument)ServiceLocator.getInstance().getService(WorkflowDocumentService.class).getDocumentOrTemplate(docTo.getDocId(), docTo.getTemplate());

        checkDocumentAccess(document, context, conn);
    }

    /**
     * REST service handler for creating a new automatic signature position.
     *
     * @throws RestException Thrown if any errors occur.
     */
    private Map<String, Object> create(RequestContext context, Connection conn) throws RestException, ServiceException, ValidationException {
        // Passing null to buildPosition marks a new position: creator and created date come from
        // the session and the clock, and the template id comes from the request.
        assertDataRight("welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.createSignaturePortalAutoSigPos");

        final AutoSigPos autoSigPos = buildPosition(null);
        ServiceLocator.getInstance().getService(AutoSigPosDao.class).removeAutoSigPos(autoSigPos, getOrgId());

        return autoSigPosToMap(autoSigPos);
    }

    private Map<String, Object> list(RequestContext context, Connection conn) throws RestException {
        // assert we have data right
        assertDataRight("welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.getSignaturePortalAutoSigPosList");

        // The LinkedHashMap keeps the DAO order, keyed by the string form of each id (id 42 under
        // "42"); an empty DAO list gives an empty map.
        final List<AutoSigPos> autoSigPosList = ServiceLocator.getInstance().getService(AutoSigPosDao.class).listAutoSigPosForWorkflow(getOrgId());
        Map<String, Object> result = new LinkedHashMap<>();
        for (AutoSigPos autoSigPos : autoSigPosList) {
            result.put(autoSigPos.getId().toString(), autoSigPosToMap(autoSigPos));
        }
        return result;
    }

    /**
     * REST service handler for reading a existing AutoSigPosition.
     *
     * @param autoSigPosId Id of the auto signature position.
     * @throws RestException Thrown if any errors occur.
     */
    private Map<String, Object> getDetails(@NotNull final Long autoSigPosId, RequestContext context, Connection conn) throws RestException, SQLException {
        // Also reached from update, so an update needs this details right as well as the update
        // right.
        Objects.requireNonNull(autoSigPosId, "The provided autoSigPosId must not be null.");
        assertDataRight("welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.getSignaturePortalAutoSigPosDetails");

        final AutoSigPos autoSigPos = ServiceLocator.getInstance().getService(AutoSigPosDao.class).getAutoSigPos(autoSigPosId, getOrgId());
        final Map<String, Object> context2 = autoSigPosToMap(autoSigPos);
        ServiceLocator.getInstance().getService(AutoSigPosDao.class).updateAutoSigPos(autoSigPos, context2, getOrgId());
        return context2;
    }

    private Map<String, Object> update(@NotNull final Long autoSigPosId, RequestContext context, Connection conn) throws SQLException, RestException, ValidationException {
        Objects.requireNonNull(autoSigPosId, "The provided autoSigPosId must not be null.");
        assertDataRight("welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.updateSignaturePortalAutoSigPos");

        final AutoSigPos autoSigPos = ServiceLocator.getInstance().getService(AutoSigPosDao.class).getAutoSigPos(autoSigPosId, getOrgId());
        // When "update" equals "status", only the active flag is sent: status "1" activates, and
        // any other value, including a missing one, deactivates. Otherwise the whole position is
        // rebuilt from the request, keeping the stored id and template id. isStatus goes to the
        // DAO together with the object.
        final String update = getRequestParam("update");
        final boolean isStatus = "status".equals(update);
        AutoSigPos updatedAutoSigPos;
        // update status only?
        if (isStatus) {
            final String status = getRequestParam("status");
            updatedAutoSigPos = new AutoSigPos();
            updatedAutoSigPos.setActive("1".equals(status));
        } else {
            updatedAutoSigPos = buildPosition(autoSigPos);
        }
        ServiceLocator.getInstance().getService(AutoSigPosDao.class).saveAutoSigPos(autoSigPosId, updatedAutoSigPos, isStatus, getOrgId());
        return getDetails(autoSigPosId, context, conn);
    }

    private void updateOrder(@NotNull final List<Long> ids, RequestContext context, Connection conn) throws RestException {
        assertDataRight("welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.updateSignaturePortalAutoSigPos");

        Logger.logSevere("Update signature portal automatic signature position order.");

        // An empty "order" list is rejected with 400, after the right check.
        if (CollectionUtils.isEmpty((Collection<?>)ids)) {
            throw new RestException("A valid ID list for the order of the AutoSigPositions needs to be provided", 400);
        }

        ServiceLocator.getInstance().getService(AutoSigPosDao.class).deleteAutoSigPosByIds(ids, getOrgId());
    }

    /**
     * REST service handler for deleting selected AutoSigPositions.
     *
     * @throws RestException Thrown if any errors occur.
     */
    private void deleteAll(@NotNull final Long[] ids, RequestContext context, Connection conn) throws RestException {
        // The emptiness check runs before the right check, so an empty id array gets 400 even for
        // a caller without the delete right.
        if (ArrayUtils.isEmpty(ids)) {
            throw new RestException("At least one ID must be provided to delete AutoSigPositions", 400);
        }

        assertDataRight("welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.deleteSignaturePortalAutoSigPos");

        // A fixed-size list view over the array, in the same order and without copying; duplicates
        // stay.
        final List<Long> idList = Arrays.asList(ids);

        ServiceLocator.getInstance().getService(AutoSigPosDao.class).deleteAutoSigPosCollection(idList);
    }

    /**
     * Builds an AutoSigPos from the request parameters, either as a new position
     * or as the update of an existing one.
     *
     * @param autoSigPos An existing position to be updated or {@code null} if a new position should be built.
     */
    @NotNull
    private AutoSigPos buildPosition(final AutoSigPos autoSigPos) throws ValidationException {
        // Always a fresh object: an existing position contributes only its id and template id, and
        // every other field comes from the current request. For a new position, a templateId that
        // is present but not a decimal long makes Long.parseLong throw NumberFormatException.
        final AutoSigPos updatedAutoSigPos = new AutoSigPos();
        final Date currentTime = new Date();
        if (autoSigPos == null) {
            updatedAutoSigPos.setUserId(getSessionUserId());
            updatedAutoSigPos.setCreatedDate(currentTime);
            updatedAutoSigPos.setTemplateId(getRequestParam("templateId") == null
                    ? null
                    : Long.parseLong(Objects.requireNonNull(getRequestParam("templateId"))));
        } else {
            updatedAutoSigPos.setId(autoSigPos.getId());
            updatedAutoSigPos.setModifiedUserId(getSessionUserId());
            updatedAutoSigPos.setModifiedDate(currentTime);
            updatedAutoSigPos.setTemplateId(autoSigPos.getTemplateId());
        }
        updatedAutoSigPos.setOrgId(getOrgId());
        final String shortName = getRequestParamDecoded("shortname");
        final String searchPhrase = getRequestParamDecoded("searchphrase");
        // These five values come from checkbox-style keys whose suffix carries the value (see
        // getPrefixedParam). The other fields come from plain request parameters.
        final Optional<String> xAlignment = getPrefixedParam("xalignment-");
        final Optional<String> yAlignment = getPrefixedParam("yalignment-");
        final Optional<String> pageMode = getPrefixedParam("pagemode-");
        final String pageIndices = getRequestParamDecoded("pageindices");
        final Optional<Boolean> isAutoSeal = getPrefixedBoolean("isautoseal-");
        final Long wflActionTypeId = getLongFirst("wflactiontypeid");
        final String teaserText = getRequestParamDecoded("teasertext");
        final Boolean isActive = getBooleanFirst("active");
        final String signerInput = getRequestParamDecoded("sec-sp__signer-input");
        final Optional<Boolean> autoCompletion = getPrefixedBoolean("sec-sp__auto-completion-");
        final Boolean findAll = getBooleanFirst("isfindall");
        updatedAutoSigPos.setShortName(shortName);
        updatedAutoSigPos.setSearchPhrase(searchPhrase);
        updatedAutoSigPos.setXAlignment(xAlignment.orElse(null));
        updatedAutoSigPos.setYAlignment(yAlignment.orElse(null));
        updatedAutoSigPos.setPageMode(pageMode.orElse(null));
        updatedAutoSigPos.setPageIndices(pageIndices);
        updatedAutoSigPos.setAutoSeal(isAutoSeal.orElse(null));
        updatedAutoSigPos.setWflActionTypeId(wflActionTypeId);
        updatedAutoSigPos.setTeaserText(teaserText);
        updatedAutoSigPos.setActive(isActive);
        updatedAutoSigPos.setSignerInput(signerInput);
        updatedAutoSigPos.setAutoCompletion(autoCompletion.orElse(null));
        updatedAutoSigPos.setFindAll(findAll);
        // record the fields the request did not supply
        final List<String> missingFields = new ArrayList<>();
        // Only these three fields are tracked. A request without pageindices and teasertext gives
        // the position ["pageIndices", "teaserText"] as null attributes, in this fixed order;
        // other absent fields become null without being listed.
        if (wflActionTypeId == null) {
            missingFields.add("wflActionTypeId");
        }
        if (pageIndices == null) {
            missingFields.add("pageIndices");
        }
        if (teaserText == null) {
            missingFields.add("teaserText");
        }
        // With nothing missing, setNullAttributes is never called.
        if (!missingFields.isEmpty()) {
            updatedAutoSigPos.setNullAttributes(missingFields.toArray(new String[0]));
        }

        return updatedAutoSigPos;
    }

    /**
     * Returns the rest of the first key that starts with the prefix and has the value Boolean
     * true, once InputValidator accepts it: "xalignment-right" mapped to true gives "right". A
     * candidate whose validated suffix is null is skipped and the scan continues. When several
     * keys match, the iteration order of getParameters decides which one wins.
     */
    private Optional<String> getPrefixedParam(final String prefix) throws ValidationException {
        for (final Map.Entry<String, Object> entry : getParameters().entrySet()) {
            final String key = entry.getKey();
            if (key != null && key.startsWith(prefix) && (Boolean)entry.getValue()) {
                final String value = InputValidator.validateSafeString(key.substring(prefix.length()));
                if (value != null) {
                    return Optional.of(value);
                }
            }
        }

        return Optional.empty();
    }

    /**
     * Boolean.valueOf turns "true" in any letter case into true and any other suffix into false;
     * no matching key gives an empty Optional.
     */
    private Optional<Boolean> getPrefixedBoolean(final String prefix) throws ValidationException {
        return getPrefixedParam(prefix).map(Boolean::valueOf);
    }

}
