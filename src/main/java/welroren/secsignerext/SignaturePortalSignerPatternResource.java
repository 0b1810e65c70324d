/*
 * Serves the REST resource for the current organisation's workflow signer patterns: listing,
 * detail, create, update, reorder and delete, each gated by a named right checked first. Reads
 * build an org-scoped condition pattern for findMatching. List paths drop any pattern whose
 * workflow action options use a type the workflow config forbids, and turn the rest into response
 * maps with toResultMap, keyed by id. Create and update both go through buildPattern, which
 * validates request parameters and writes a fresh workflow action built from collectActionLists.
 * Handlers store their output in the inherited result field, which getEmptyHtml later renders into
 * HTML.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.workflow.bo.WflActionOption;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WrkflSgnrPattern;

/**
 * The inherited result field is shared state: handleRequest and the create branch of handleUpdate
 * fill it, and getEmptyHtml reads it, so rendering is only meaningful after a handler has run.
 */
public class SignaturePortalSignerPatternResource extends WorkflowSignatureBase {

    /**
     * Every method in the inherited ALL_METHODS set is accepted; the same static set is returned
     * for every instance.
     */
    private static final Set<Integer> allowedMethods = ALL_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods() {
        return allowedMethods;
    }

    @Override
    protected void handleRequest(RequestContext requestContext, Connection c)
            throws SQLException, ServiceException, RestException {
        // Dispatch is by the number of path parameters: none lists, one is a pattern id for
        // details, and four are read by name as Portfolio and WorkflowStep. Any other count fails
        // with wrongParameterCount.
        if (getParamCount() == 0) {
            this.result = listPatterns(requestContext, c);
        } else if (getParamCount() == 1) {
            this.result = getPatternDetails(getLongParam(0), requestContext, c);
        } else if (getParamCount() == 4) {
            // With four parameters, both named values must resolve. If either is null, the request
            // fails with unknownParameter rather than falling back to a plain listing.
            final Long portfolioId = getLongParamByName("Portfolio");
            final Long workflowStepId = getLongParamByName("WorkflowStep");
            if (portfolioId != null && workflowStepId != null) {
                this.result = listPatternsForStep(portfolioId, workflowStepId, requestContext, c);
            } else {
                throw unknownParameter();
            }
        } else {
            throw wrongParameterCount();
        }
    }

    @Override
    protected void handleUpdate(RequestContext requestContext, Connection c)
            throws SQLException, ServiceException, RestException {
        if (getParamCount() == 0) {
            // Without a path id, an order parameter selects reordering, which leaves result unset;
            // otherwise a new pattern is created and its map becomes the result.
            if (this.hasRequestParam("order")) {
                final List<Long> order = this.getLongList("order");
                reorderPatterns(order, requestContext, c);
            } else {
                this.result = createPattern(requestContext, c);
            }
        } else if (getParamCount() == 1) {
            final Long patternId = getLongParam(0);
            // The update branch writes nothing into result, so the response carries no pattern
            // map.
            updatePattern(patternId, requestContext, c);
        } else {
            throw wrongParameterCount();
        }
    }

    @Override
    protected void handleDelete(RequestContext requestContext, Connection c)
            throws SQLException, ServiceException, RestException {
        if (getParamCount() == 1) {
            // A single path parameter can carry several ids, which are deleted together by
            // deletePatterns.
            final Long[] patternIds = getLongArrayParam(0);
            deletePatterns(patternIds, requestContext, c);
        } else {
            throw wrongParameterCount();
        }
    }

    /*===========================================================================
     * READ
     *===========================================================================*/

    private Map<String, Object> listPatterns(final RequestContext requestContext, final Connection c)
            throws SQLException, ServiceException, RestException {
        // The rights check runs before the context parameter is read, so a caller without rights
        // never reaches either listing branch.
        requireRightsForPair(
                this.getLongFirst("portfolioid"),
                this.getLongFirst("workflowstepid"),
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.getSignaturePortalWorkflowSignerPatternList",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.getWorkflowSignerPatternListForWorkflows");
        // Only an absent context parameter lists all patterns. A context parameter that is present
        // but empty goes to listPatternsByContextName, which then lists patterns with no context.
        if (this.hasRequestParam("context")) {
            final String contextName = this.getRequestParam("context");
            return listPatternsByContextName(contextName, requestContext, c);
        } else {
            return listAllPatterns(requestContext, c);
        }
    }

    private Map<String, Object> listAllPatterns(final RequestContext requestContext, final Connection c)
            throws SQLException, ServiceException, RestException {
        // Returns every pattern of the organisation ordered by context and index, except those
        // whose action uses an action type the org's workflow config does not allow.
        Logger.logInfo("Get list of signature portal signer pattern.");
        final WrkflSgnrPatternDao wrkflSgnrPatternDao = new WrkflSgnrPatternDao(requestContext, getRequestContext());
        final WrkflSgnrPattern pattern = new WrkflSgnrPattern();
        pattern.setOrderBy("workflowContextId, wrkflContextIndex ASC");
        pattern.setOrgId(getOrgId3());
        @SuppressWarnings("unchecked") final List<WrkflSgnrPattern> patterns = wrkflSgnrPatternDao.findMatching(pattern, c);

        final Map<String, Object> resultMap = new LinkedHashMap<>();
        // The workflow config and language are loaded only when at least one pattern exists; with
        // no patterns an empty map is returned.
        if (!patterns.isEmpty()) {
            final WorkflowConf workflowConf = loadWorkflowConf(getOrgId3(), requestContext, c);
            final String languageCode = getLanguageCode();
            for (final WrkflSgnrPattern workflSrgnrPattern : patterns) {
                final WorkflowActionDao actionDao = new WorkflowActionDao(requestContext, null);
                final List<WflActionOption> options = actionDao.listOptions(workflSrgnrPattern.getWorkflowActionId(), c);
                // allMatch is true for an empty stream, so a pattern whose action has no options
                // is kept. Example: options with types 1 and 3 keep the pattern only if
                // isActionAllowed returns true for both 1 and 3.
                final boolean allAllowed = options.stream().map(WflActionOption::getWflActionTypeId).allMatch(t -> workflowConf.isActionAllowed(t.intValue()));
                if (allAllowed) {
                    // Keys are the pattern ids as strings. The LinkedHashMap keeps the query's
                    // ordering in the response.
                    resultMap.put(workflSrgnrPattern.getId().toString(), this.toResultMap(workflSrgnrPattern, languageCode, requestContext, c));
                } else {
                    final String allTypes = options.stream().map(WflActionOption::getWflActionTypeId).map(Object::toString).collect(Collectors.joining(", "));
                    Logger.logInfo("Filter out workflow signer pattern as it uses a workflow action type (" + allTypes + ") which is not allowed by the workflow config.");
                }
            }
        }
        return resultMap;
    }

    private Map<String, Object> listPatternsByContextName(final String contextName,
                                                          final RequestContext requestContext,
                                                          final Connection c) throws RestException, SQLException, ServiceException {
        // A null or empty name lists the patterns with no context instead of doing a name lookup.
        if (StringUtil.isNullOrEmpty(contextName)) {
            Logger.logInfo("Get list of signature portal signer pattern which are not connected to a context.");
            return this.listPatternsByContextId(null, requestContext, c);
        } else {
            Logger.logInfo("Get list of signature portal signer pattern for context " + contextName);
            // The name is looked up only within the current organisation. An unknown name becomes
            // a 404 that carries the name.
            final WorkflowContext context = DaoFactory.getDao(WorkflowContextDao.class).findByName(contextName, getOrgId3(), c);
            if (context != null) {
                return this.listPatternsByContextId(context.getId(), requestContext, c);
            } else {
                throw new RestException("Could not find a context with name '" + contextName + "'.", 404, contextName);
            }
        }
    }

    private Map<String, Object> listPatternsByContextId(final Long contextId,
                                                        final RequestContext requestContext,
                                                        final Connection c) throws SQLException, ServiceException, RestException {
        Logger.logInfo("Get list of signature portal signer pattern");
        final Map<String, Object> resultMap = new LinkedHashMap<>();
        final WrkflSgnrPatternDao wrkflSgnrPatternDao = new WrkflSgnrPatternDao(requestContext, getRequestContext());
        final WrkflSgnrPattern pattern = new WrkflSgnrPattern();
        // Ordering is by context index alone, since every row in this query shares one context
        // value.
        pattern.setOrderBy("wrkflContextIndex ASC");
        pattern.setOrgId(getOrgId3());
        // With a null contextId, the context id stays unset on the condition but WorkflowContextId
        // is named as a filter attribute. Otherwise the condition carries the given id.
        if (contextId == null) {
            pattern.setFilterAttributes(new String[]{"WorkflowContextId"});
        } else {
            pattern.setWorkflowContextId(contextId);
        }

        @SuppressWarnings("unchecked") final List<WrkflSgnrPattern> patterns = wrkflSgnrPatternDao.findMatching(pattern, c);
        if (!patterns.isEmpty()) {
            final WorkflowConf workflowConf = loadWorkflowConf(getOrgId3(), requestContext, c);
            final String languageCode = getLanguageCode();
            final WorkflowContextDao contextDao = new WorkflowContextDao(requestContext, getRequestContext());
            // The context is resolved once before the loop and is null for the no-context listing.
            // That null is passed on to isActionTypeAllowedInContext.
            final WorkflowContext context = contextId == null ? null : contextDao.findById(contextId, getOrgId3(), c);
            final WorkflowActionDao actionDao = new WorkflowActionDao(requestContext, null);

            // Unlike listAllPatterns, one action DAO serves every pattern in this loop.
            for (final WrkflSgnrPattern workflSrgnrPattern : patterns) {
                final List<WflActionOption> options = actionDao.listOptions(workflSrgnrPattern.getWorkflowActionId(), c);
                // Same filter as listAllPatterns, but it is checked against the context as well as
                // the config. A pattern with no options again passes.
                final boolean allAllowed = options.stream().map(WflActionOption::getWflActionTypeId).allMatch(t -> workflowConf.isActionTypeAllowedInContext(context, t.intValue()));
                if (allAllowed) {
                    resultMap.put(workflSrgnrPattern.getId().toString(), this.toResultMap(workflSrgnrPattern, languageCode, requestContext, c));
                } else {
                    Logger.logInfo("Signer Pattern is filtered." + " ActionType used which is not allowed by context and workflow config.");
                }
            }
        }
        return resultMap;
    }

    private Map<String, Object> listPatternsForStep(final Long portfolioId,
                                                    final Long workflowStepId,
                                                    final RequestContext requestContext,
                                                    final Connection c) throws RestException, SQLException, ServiceException {
        // Only the single list right is required here, checked for the given portfolio and step
        // pair.
        requireRightForPair(
                portfolioId,
                workflowStepId,
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.getSignaturePortalWorkflowSignerPatternList");
        // The portfolio's own workflow context decides which patterns are listed. A portfolio
        // whose context id is null lists the patterns that have no context.
        final Long contextId = this.getPortfolio(portfolioId).getWorkflowContextId();
        return listPatternsByContextId(contextId, requestContext, c);
    }

    private Map<String, Object> getPatternDetails(final Long patternId,
                                                  final RequestContext requestContext,
                                                  final Connection c) throws RestException, SQLException, ServiceException {
        // Details need only one right, with no portfolio or step pair involved.
        this.requireRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.getSignaturePortalWorkflowSignerPatternDetails");
        Logger.logInfo("Get details of signature portal signer pattern with ID '" + patternId + "'");
        final WrkflSgnrPatternDao wrkflSgnrPatternDao = new WrkflSgnrPatternDao(requestContext, getRequestContext());
        final WrkflSgnrPattern wrkflSgnrPattern;

        // Any failure during the lookup, not only a missing row, is reported as item not found
        // with the cause attached.
        try {
            wrkflSgnrPattern = this.findPatternOfOrg(patternId, wrkflSgnrPatternDao, c);
        } catch (Exception e) {
            throw itemNotFoundWithCause("WrkflSgnrPattern", patternId, e);
        }
        // Null means no row with this id exists in the current organisation, so another
        // organisation's id is reported as not found.
        if (wrkflSgnrPattern == null) {
            throw itemNotFound("WrkflSgnrPattern", patternId);
        }
        return this.toResultMap(wrkflSgnrPattern, this.getLanguageCode(), requestContext, c);
    }

    /*===========================================================================
     * UPDATE
     *===========================================================================*/

    private Map<String, Object> createPattern(final RequestContext requestContext, final Connection c)
            throws RestException, ServiceException, SQLException {
        this.requireRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.createSignaturePortalWorkflowSignerPattern");
        Logger.logInfo("Create new signature portal signer pattern");
        final WrkflSgnrPattern wrkflSgnrPattern;
        try {
            // Errors from buildPattern, including SQL ones, become 400 responses carrying the
            // original message.
            wrkflSgnrPattern = this.buildPattern(false, null, requestContext, c);
        } catch (ServiceException | RestException | SQLException | ValidationException e) {
            throw new RestException(e.getMessage(), 400, e);
        }

        final WrkflSgnrPatternDao wrkflSgnrPatternDao = DaoFactory.getDao(WrkflSgnrPatternDao.class);
        try {
            // A DatabaseException from the insert becomes a server error, while other SQL
            // exceptions propagate unchanged.
            wrkflSgnrPatternDao.insertPattern(wrkflSgnrPattern, getOrgId3(), c);
        } catch (DatabaseException e) {
            throw serverErrorWithCause("Cannot insert workflow signer pattern", e);
        }
        // The response is built from the same object that was passed to the insert.
        return this.toResultMap(wrkflSgnrPattern, this.getLanguageCode(), requestContext, c);
    }

    private void updatePattern(final Long patternId, final RequestContext requestContext, final Connection c)
            throws RestException, ServiceException, SQLException {
        this.requireRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.updateSignaturePortalWorkflowSignerPattern");
        Logger.logInfo("Update signature portal signer pattern with ID '" + patternId + "'");
        final WrkflSgnrPattern pattern;
        try {
            final WrkflSgnrPatternDao wrkflSgnrPatternDao = DaoFactory.getDao(WrkflSgnrPatternDao.class);
            // The existence check is scoped to the organisation, so a foreign id fails here before
            // anything is built or written.
            pattern = this.findPatternOfOrg(patternId, wrkflSgnrPatternDao, c);
        } catch (Exception e) {
            throw itemNotFoundWithCause("WrkflSgnrPattern", patternId, e);
        }
        if (pattern == null) {
            throw itemNotFound("WrkflSgnrPattern", patternId);
        }

        // This condition matches the row by both id and org, so the final update cannot reach
        // another organisation's row.
        WrkflSgnrPattern condPattern = new WrkflSgnrPattern();
        condPattern.setId(patternId);
        condPattern.setOrgId(getOrgId3());

        WrkflSgnrPattern targetPattern;
        try {
            // With isUpdate true, buildPattern already repoints the stored pattern to a new
            // workflow action and deletes the old one. It also records empty context and note as
            // null attributes for this update.
            targetPattern = this.buildPattern(true, pattern, requestContext, c);
        } catch (ServiceException | RestException | SQLException | ValidationException e) {
            throw new RestException(e.getMessage(), 400, e);
        }

        try {
            // targetPattern supplies the new values for the row that condPattern matches.
            DaoFactory.getDao(WrkflSgnrPatternDao.class).updateMatching(targetPattern, condPattern, c);
        } catch (DatabaseException e) {
            throw serverErrorWithCause("Cannot update workflow signer pattern", e);
        }
    }

    private void reorderPatterns(final List<Long> order, final RequestContext requestContext, final Connection c)
            throws RestException, ServiceException, SQLException {
        this.requireRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.updateSignaturePortalWorkflowSignerPattern");
        Logger.logInfo("Update signature portal signer pattern order.");

        // A null or empty order list does nothing, though the right is still required.
        if (CollectionUtils.isNotEmpty(order)) {
            final WrkflSgnrPatternDao wrkflSgnrPatternDao = new WrkflSgnrPatternDao(requestContext, getRequestContext());
            // Indexes follow list order starting at 0. Example: order [42, 7, 19] gives pattern 42
            // index 0, pattern 7 index 1 and pattern 19 index 2.
            int index = 0;
            for (final Long id : order) {
                final WrkflSgnrPattern pattern = new WrkflSgnrPattern();
                pattern.setId(id);
                pattern.setOrgId(getOrgId3());

                // The target carries only the context index, while the condition carries the id
                // and org.
                final WrkflSgnrPattern targetPattern = new WrkflSgnrPattern();
                targetPattern.setContextIndex(Long.valueOf(index++));

                try {
                    wrkflSgnrPatternDao.updateMatching(targetPattern, pattern, c);
                } catch (DatabaseException e) {
                    throw serverErrorWithCause("Cannot update workflow signer pattern order", e);
                }
            }
        }
    }

    /*===========================================================================
     * DELETE
     *===========================================================================*/

    private void deletePatterns(final Long[] patternIds,
                                final RequestContext requestContext,
                                final Connection c) throws ServiceException, SQLException, RestException {
        // Every id must pass the org check before any is deleted.
        this.requireRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.deleteSignaturePortalWorkflowSignerPattern");
        Logger.logInfo("Delete signature portal signer pattern with ID '" + Arrays.toString(patternIds) + "'");
        final WrkflSgnrPatternDao wrkflSgnrPatternDao = new WrkflSgnrPatternDao(requestContext, getRequestContext());
        // Two passes are used so that one unknown id aborts the request before any row is deleted.
        // deleteSignerPattern is given only the id, so this org-scoped check is what ties the
        // deletes to the organisation.
        for (Long patternId : patternIds) {
            // Exceptions from the lookup are not caught here and propagate to the caller
            // unchanged.
            if (this.findPatternOfOrg(patternId, wrkflSgnrPatternDao, c) == null) {
                throw itemNotFound("WrkflSgnrPattern", patternId);
            }
        }
        for (Long patternId : patternIds) {
            wrkflSgnrPatternDao.deleteSignerPattern(patternId, c);
        }
    }

    private WrkflSgnrPattern findPatternOfOrg(final Long patternId,
                                              final WrkflSgnrPatternDao wrkflSgnrPatternDao,
                                              final Connection c) throws SQLException, ServiceException, RestException {
        // Matches by id and org together and returns the first hit, or null when nothing matches.
        final WrkflSgnrPattern cond = new WrkflSgnrPattern();
        cond.setId(patternId);
        cond.setOrgId(getOrgId3());
        @SuppressWarnings("unchecked") final List<WrkflSgnrPattern> found = wrkflSgnrPatternDao.findMatching(cond, c);
        return found.isEmpty() ? null : found.get(0);
    }

    /*===========================================================================
     * HELPER
     *===========================================================================*/

    private WrkflSgnrPattern buildPattern(final boolean isUpdate,
                                          final WrkflSgnrPattern pattern,
                                          final RequestContext requestContext,
                                          final Connection c)
            throws RestException, SQLException, ServiceException, ValidationException {
        // Defaults that the request may override: active, context index 0, and the current org.
        final WrkflSgnrPattern patternTemp = new WrkflSgnrPattern();
        patternTemp.setOrgId(getOrgId3());
        patternTemp.setActive(Boolean.TRUE);
        patternTemp.setContextIndex(Long.valueOf(0));

        patternTemp.setName(this.getRequestParam("signerpatternname"));
        // A missing or empty name is rejected with 400 before any other parameter is read.
        if (StringUtil.isNullOrEmpty(patternTemp.getName())) {
            throw new RestException("No name for signer pattern given.", 400);
        }

        final List<String> missingFields = new ArrayList<>();
        final String workflowContextString = this.getRequestParam("workflowcontext");
        if (!StringUtil.isNullOrEmpty(workflowContextString)) {
            // A context id that loads nothing leaves the field null. On update, that is then
            // recorded as a missing field.
            final WorkflowContext workflowContext = loadContextById(Long.valueOf(workflowContextString), requestContext, c);
            if (workflowContext != null) {
                patternTemp.setWorkflowContextId(workflowContext.getId());
            }
        }
        // Names collected in missingFields are passed to setNullAttributes at the end, and only on
        // update.
        if (isUpdate && patternTemp.getWorkflowContextId() == null) {
            missingFields.add("workflowContextId");
        }

        final String wrkflContextIndexString = this.getRequestParam("wrkflcontextindex");
        if (!StringUtil.isNullOrEmpty(wrkflContextIndexString)) {
            patternTemp.setContextIndex(Long.valueOf(wrkflContextIndexString));
        }

        final String wrkflSignerType = this.getRequestParam("wflsignertype");
        // A signer type is required unless placeholder is true. A non-numeric value throws from
        // Integer.valueOf.
        if (!StringUtil.isNullOrEmpty(wrkflSignerType)) {
            patternTemp.setTypeCode(Integer.valueOf(wrkflSignerType));
        } else if (!(this.hasRequestParam("placeholder") && Boolean.parseBoolean(this.getRequestParam("placeholder")))) {
            throw new RestException("The workflow signer type id is null.", 400);
        }
        if (this.hasRequestParam("placeholderextern")) {
            patternTemp.setPlaceholderExtern(Boolean.valueOf(this.getRequestParam("placeholderextern")));
        }
        // The placeholder flag overrides any given signer type. Example: a request with a user
        // type code and placeholder=true ends up with the PLACEHOLDER type code.
        if (this.hasRequestParam("placeholder") && Boolean.parseBoolean(this.getRequestParam("placeholder"))) {
            patternTemp.setTypeCode(Integer.valueOf(SignerType.PLACEHOLDER.getTypeCode()));
        }
        // getTypeCode is non-null here, because it was set either from wflsignertype or by the
        // placeholder branch; otherwise the method already threw. Any non-placeholder type forces
        // placeholderExtern to false.
        if (patternTemp.getTypeCode().intValue() != SignerType.PLACEHOLDER.getTypeCode()) {
            patternTemp.setPlaceholderExtern(Boolean.FALSE);
        }

        final WorkflowActionMapper workflowActionDao = new WorkflowActionMapper(RequestContext.current(), null);
        // collectActionLists throws a 400 if no action pairs or no access types were sent, before
        // any database write.
        final Triple<List<Long>, List<Long>, List<Long>> actionList = collectActionLists();
        final List<Long> accessList = actionList.getFirst();
        final List<Long> actionTypes = actionList.getSecond();
        final List<Long> sigApprovalList = actionList.getThird();

        Long workflowActionId;
        try {
            // A new workflow action is written on every call, for create and update alike. A
            // DatabaseException is rewrapped as SQLException, which the callers turn into a 400.
            workflowActionId = workflowActionDao.createAction(accessList, actionTypes, sigApprovalList, c);
        } catch (final DatabaseException e) {
            throw new SQLException("Can't create WorkflowAction: " + e.getMessage(), e);
        }
        // On update, only workflowActionId is written at this point; the remaining fields are
        // applied later by updatePattern using the returned object.
        if (isUpdate) {
            final WrkflSgnrPattern condPattern = new WrkflSgnrPattern();
            condPattern.setId(pattern.getId());
            condPattern.setOrgId(getOrgId3());

            final WrkflSgnrPattern actionIdUpdatePattern = new WrkflSgnrPattern();
            actionIdUpdatePattern.setWorkflowActionId(workflowActionId);

            final WrkflSgnrPatternDao wrkflSgnrPatternDao = new WrkflSgnrPatternDao(requestContext, getRequestContext());
            // point the pattern to the new action before the old action is deleted
            try {
                wrkflSgnrPatternDao.updateMatching(actionIdUpdatePattern, condPattern, c);
            } catch (DatabaseException e) {
                throw serverErrorWithCause("Cannot update workflow signer pattern to null the fk to workflowaction", e);
            }
            workflowActionDao.deleteAction(pattern.getWorkflowActionId(), c);
        }
        patternTemp.setWorkflowActionId(workflowActionId);

        // The signer selection flags are true only for the exact string "1". accessequalssigapp,
        // by contrast, uses Boolean.parseBoolean, which accepts "true" in any case.
        final boolean signerSelectAccess = "1".equals(this.getRequestParam("signerselectaccess"));
        patternTemp.setSignerSelectAccess(Boolean.valueOf(signerSelectAccess));
        final boolean signerSelectAction = "1".equals(this.getRequestParam("signerselectaction"));
        patternTemp.setSignerSelectAction(Boolean.valueOf(signerSelectAction));

        boolean accessEqualsSigApp = Boolean.parseBoolean(this.getRequestParam("accessequalssigapp"));
        patternTemp.setAccessEqualsSigApp(Boolean.valueOf(accessEqualsSigApp));
        // When access must equal signature approval, four rules hold: both lists have the same
        // length, they match position by position, neither signer selection flag is set, and
        // exactly one distinct action type is used. Example: access [2, 5], approval [2, 5],
        // actions [1, 1] passes, but actions [1, 4] fails.
        if (accessEqualsSigApp) {
            final int sizeTypes = accessList.size();
            final int sizeAlternatives = sigApprovalList.size();
            if (sizeTypes != sizeAlternatives) {
                throw new RestException("The access protection method should be the same as the signature approval method, "
                        + "but there are " + sizeTypes + " access protections and " + sizeAlternatives
                        + " signature approvals.");
            }

            // Values are compared as ints, position by position. The message numbers alternatives
            // from 1, so index 0 is reported as alternative 1.
            for (int i = 0; i < accessList.size(); i++) {
                if (accessList.get(i).intValue() != sigApprovalList.get(i).intValue()) {
                    throw new RestException("The access protection method should be the same as the signature approval method, "
                            + "but the alternative " + (i + 1) + " has a access protections of type \""
                            + WorkflAccessTypeDao.typeToKey(accessList.get(i).intValue()) + "\" and a signature approval of type  \""
                            + WorkflAccessTypeDao.typeToKey(sigApprovalList.get(i).intValue()) + "\"");
                }
            }
            if (signerSelectAccess) {
                throw new RestException("The access protection method should be the same as the signature approval method, "
                        + "but in this case the person who selects the access protection alternative must be the starter.", 400);
            }
            if (signerSelectAction) {
                throw new RestException(
                        "The access protection method should be the same as the signature approval method, "
                                + "but in this case the person who selects the signature approval alternative must be the starter.",
                        400);
            }
            // distinct().count() must be exactly 1. Example: action types [1, 1, 1] give 1 and
            // pass, while [1, 3] give 2 and fail with that count in the message.
            if (actionTypes.stream().distinct().count() != 1) {
                throw new RestException(
                        "The access protection method should be the same as the signature approval method, "
                                + "but in this case only one action type is allowed but " + actionTypes.stream().distinct().count()
                                + " actions are currently selected.",
                        400);
            }
        }

        // is an external signer selected for a server certificate?
        if (patternTemp.getTypeCode().intValue() == SignerType.EXTERNAL_SIGNER.getTypeCode()
                || patternTemp.getTypeCode().intValue() == SignerType.PLACEHOLDER.getTypeCode() && patternTemp.isPlaceholderExtern()) {
            // This check covers external signers and placeholders marked as external. Any action
            // type equal to 3 is rejected with status 493.
            if (actionTypes.stream().anyMatch(actionTypeId -> actionTypeId.intValue() == 3)) {
                throw new RestException(
                        "An external signer cannot sign locally at this server with a server certificate.",
                        493);
            }
        }

        // a user signer only allows action type 1
        if (!StringUtil.isNullOrEmpty(wrkflSignerType) && Integer.parseInt(wrkflSignerType) == SignerType.USER.getTypeCode()) {
            // The check uses the raw wflsignertype parameter, not the final type code, so a user
            // type code is checked even when placeholder turned the pattern into a placeholder.
            // Every access type must equal 1, and the error text comes from translateWith.
            if (accessList.stream().anyMatch(accessTypeId -> accessTypeId.intValue() != 1)) {
                throw new RestException(translateWith("71000360"), 400);
            }
        }

        // mustsetnote is true only when the value parses as "true".
        final boolean mustSetNote = Boolean.parseBoolean(this.getRequestParam("mustsetnote"));
        patternTemp.setMustSetNote(mustSetNote);
        patternTemp.setNote(this.getRequestParam("note"));
        // On update, an empty note is recorded as missing, so it is cleared rather than left as it
        // was.
        if (isUpdate && StringUtil.isNullOrEmpty(patternTemp.getNote())) {
            missingFields.add("note");
        }
        if (isUpdate && !missingFields.isEmpty()) {
            patternTemp.setNullAttributes(missingFields.toArray(new String[0]));
        }
        return patternTemp;
    }

    private Triple<List<Long>, List<Long>, List<Long>> collectActionLists()
            throws RestException {
        List<Long> accessList = new LinkedList<>();
        List<Long> actionTypes = new LinkedList<>();
        List<Long> sigApprovalList = new LinkedList<>();
        // Either unindexed action and approval parameters are read, or numbered ones starting at
        // 0.
        final String wflActiontypeId = this.getRequestParam("wflactiontypeid");
        final String wrkflSigApprovalId = this.getRequestParam("wrkflsigapprovalid");
        // The single form is used only when both unindexed parameters are present. Otherwise,
        // indexed pairs are read from 0 until either half is missing. Example: actiontype0,
        // approval0 and actiontype1 without approval1 yields one pair. The two lists always grow
        // together.
        if (wflActiontypeId != null && wrkflSigApprovalId != null) {
            actionTypes.add(Long.valueOf(wflActiontypeId));
            sigApprovalList.add(Long.valueOf(wrkflSigApprovalId));
        } else {
            for (int i = 0; this.getRequestParam("wflactiontypeid" + i) != null
                    && this.getRequestParam("wrkflsigapprovalid" + i) != null; i++) {
                actionTypes.add(Long.valueOf(this.getRequestParam("wflactiontypeid" + i)));
                sigApprovalList.add(Long.valueOf(this.getRequestParam("wrkflsigapprovalid" + i)));
            }
        }
        // Because both lists grow in step, this effectively requires at least one action and
        // approval pair.
        if (actionTypes.isEmpty() || sigApprovalList.isEmpty()) {
            throw new RestException("The workflow action type id or the sig approval type id is null.",
                    400);
        }
        // Access types are gathered independently of the action pairs, so their count may differ.
        // Length is compared only when accessequalssigapp is set in buildPattern.
        final String wrkflAccessTypeId = this.getRequestParam("wrkflstepaccessid");
        if (wrkflAccessTypeId != null) {
            accessList.add(Long.valueOf(wrkflAccessTypeId));
        } else {
            for (int i = 0; this.getRequestParam("wrkflstepaccessid" + i) != null; i++) {
                accessList.add(Long.valueOf(this.getRequestParam("wrkflstepaccessid" + i)));
            }
        }
        if (accessList.isEmpty()) {
            throw new RestException("The workflow access protection type id is null.",
                    400);
        }
        // The order is access list, action types, then approvals, which buildPattern reads back
        // with getFirst, getSecond and getThird.
        return Triple.of(accessList, actionTypes, sigApprovalList);
    }

    /** A pattern's attributes by lower-case name, with its id. */
    private Map<String, Object> toPatternMap(final WrkflSgnrPattern pattern) {
        final Map<String, Object> map = BaseDao.toMap(pattern, false, true);
        // The id is put into the map explicitly.
        map.put("id", pattern.getId());
        return map;
    }

    private Map<String, Object> toResultMap(final WrkflSgnrPattern pattern,
                                            final String languageCode,
                                            final RequestContext requestContext,
                                            final Connection c) throws SQLException, ServiceException {
        final Map<String, Object> patternMap = this.toPatternMap(pattern);
        // The name is exposed under both the response key and the request parameter key, so a
        // client can send a detail map straight back as an update.
        patternMap.put("name", pattern.getName());
        patternMap.put("signerpatternname", pattern.getName());
        final WorkflowActionDao actionDao = new WorkflowActionDao(requestContext, null);
        final Long organisationId = getOrgId3();
        final List<WflActionOption> options = actionDao.listOptions(pattern.getWorkflowActionId(), c);
        // Type and approval names and ids come from the list returned by uniqueActionTypes. Access
        // names and ids come from all options, deduplicated with distinct.
        final List<WflActionOption> unique = WorkflowActionDao.uniqueActionTypes(options);

        final String wflActionTypeName = unique.stream().map(WflActionOption::getWflActionTypeId)
                .map(id -> WorkflowMessages.getSignatureTypeMessage(id.intValue(), languageCode, organisationId))
                .collect(Collectors.joining(", "));
        final String wrkflSigApprovalName = unique.stream().map(WflActionOption::getSigApprovalId)
                .map(id -> WorkflowMessages.getAccessTypeName(id.intValue(), languageCode, organisationId))
                .collect(Collectors.joining(", "));
        // Example: options with access 2, 5 and 2 yield "2, 5" in first-seen order.
        final String wrkflAccessName = options.stream().map(WflActionOption::getAccessTypeId)
                .distinct()
                .map(id -> WorkflowMessages.getAccessTypeName(id.intValue(), languageCode, organisationId))
                .collect(Collectors.joining(", "));
        patternMap.put("wflactiontypename", wflActionTypeName);
        patternMap.put("wrkflsigapprovalname", wrkflSigApprovalName);
        patternMap.put("wrkflstepaccessname", wrkflAccessName);

        // Ids are returned as one comma-joined string such as "1, 3", not as the single or indexed
        // parameters that collectActionLists reads.
        final String wflActionTypeIds = unique.stream().map(WflActionOption::getWflActionTypeId)
                .map(Object::toString)
                .collect(Collectors.joining(", "));
        final String wrkflSigApprovalIds = unique.stream().map(WflActionOption::getSigApprovalId)
                .map(Object::toString)
                .collect(Collectors.joining(", "));
        final String wrkflAccessIds = options.stream().map(WflActionOption::getAccessTypeId)
                .distinct()
                .map(Object::toString)
                .collect(Collectors.joining(", "));
        patternMap.put("wflactiontypeid", wflActionTypeIds);
        patternMap.put("wrkflsigapprovalid", wrkflSigApprovalIds);
        patternMap.put("wrkflstepaccessid", wrkflAccessIds);

        final String wrflSignerTypeName = WorkflowMessages.getRecipientTypeMessage(pattern.getTypeCode(), languageCode, organisationId);
        patternMap.put("wflsignertypename", wrflSignerTypeName);
        WorkflowContext workflowContext = null;
        // The context is loaded only when the pattern has a context id, and the lookup is
        // restricted to the current organisation.
        if (pattern.getWorkflowContextId() != null) {
            final WorkflowContextDao contextDao = new WorkflowContextDao(requestContext, getRequestContext());
            workflowContext = contextDao.findById(pattern.getWorkflowContextId(), organisationId, c);
        }

        // If a stored context id is not found in the org, the map reports no context, the same as
        // a pattern without one.
        if (workflowContext != null) {
            patternMap.put("contextname", workflowContext.getName());
            patternMap.put("contextid", workflowContext.getId());
        } else {
            // Both keys are always present and set to null when there is no context, so clients
            // can rely on the keys existing.
            patternMap.put("contextname", null);
            patternMap.put("contextid", null);
        }

        return patternMap;
    }

    @Override
    public String getDefaultPath(final RequestContext requestContext, final Connection c) {
        return getResourcePath(requestContext, c);
    }

    @Override
    public StringBuilder getEmptyHtml() {
        // The create and update dialog template is always included. One path parameter adds the
        // details template with placeholders filled from result, and any other count renders
        // result as a map.
        final StringBuilder sb = new StringBuilder(getPattern("pattern/pattern_workflow_signer_pattern_create_update_dialog.html"));

        if (this.getParamCount() == 1) {
            sb.append(getPattern("pattern/pattern_workflow_signer_pattern_details.html"));
            StringUtil.replacePatternsFlagged(sb, MapUtils.toPatternMap(this.result), true);
        } else {
            sb.append(renderMap(result, "workflow_signer_pattern", true));
        }
        return sb;
    }


}
