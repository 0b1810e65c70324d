/*
 * Serves workflow templates and the workflows created from them. A read lists templates (or the
 * templates that have portfolios in a given status), returns one template's details, or reads
 * signature annotation options when a WfPfAnnotOptions parameter is present. An update either
 * resubmits a portfolio or stores annotation options. Otherwise it resolves a template from the
 * first path parameter and creates a portfolio, from that template or ad hoc when none resolves.
 * It then starts or finalizes the portfolio and returns its status map. Delete always throws, and
 * responses are left in the inherited result field.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.bo.SigAnnotation;
import welroren.workflow.bo.WfPfAnnotOptions;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowTemplate;

/**
 * This class implements the resource (REST API interface) for all
 * workflow templates.
 */
public class WorkflowResource extends WorkflowPortfolioProcessor {

  /**
   * Returned by getAllowedMethods; delete requests still reach handleDelete, which always throws.
   */
  private static final Set<Integer> allowedMethods = READ_UPDATE_METHODS;

  @Override
  protected Set<Integer> getAllowedMethods() {
    return allowedMethods;
  }
  
  @Override
  protected void handleRequest(RequestContext ax, Connection c) throws SQLException, ServiceException, RestException {
    
    // A WfPfAnnotOptions parameter takes precedence over the path parameter count, and the
    // template id then comes from the "templateid" parameter.
    if (hasParams(new String[] {"WfPfAnnotOptions"})) {
      Long sigAnnotId = getLongParamByName("SigAnnot");
      Long templateId = getLongFirst(new String[] {"templateid"});
      // Without a SigAnnot parameter all option entries of the template are returned; with one, a
      // single option set for that annotation is returned.
      if (sigAnnotId == null) {
        // list annotation options for given template
        result = getAnnotationOptionsList(templateId, ax, c);
      } else {
        // list annotation options for given template and signature annotation
        result = checkPortfolioAndStep(templateId, sigAnnotId, ax, c);
      }
    } else {
      // No path parameters list templates; a single one is read as a template id and returns its
      // details.
      switch (getParamCount()) {
      case 0:
        result = getWorkflowTemplateList(ax, c);
        break;
      case 1:
        result = getWorkflowTemplateDetails(getLongParam(0), ax, c);
        break;
      default:
        throw wrongParameterCount();
      }
    }
  }
  
  @Override
  protected void handleUpdate(RequestContext ax, Connection c) 
  throws SQLException, ServiceException, RestException {
    
    // Resubmission is tested before WfPfAnnotOptions, and both branches return early, so neither
    // creates a new portfolio.
    if (hasParams(new String[] {"Resubmission"})) {
      resubmitWorkflow(getLongParam(0), ax, c);
      return;
    } else if (hasParams(new String[] {"WfPfAnnotOptions"})) {
      Long signatureAnnotationId = getLongParamByName("SigAnnot");
      Long templateId = getLongFirst(new String[] {"templateid"});
      Map<String, Object> t = updateAnnotationOptions(
          templateId, signatureAnnotationId, ax, c);
      result = t;
      return;
    }

    // shared code between started and unstarted workflows
    Long rpId = getContextId(ax, c);
    // The context id and preset id are used both to resolve the portfolio id and to fill the
    // portfolio.
    Long recordId = getPresetId();
    WorkflowTemplate template = resolveWorkflowTemplate(ax, c);
    // A null template sends creation down the ad hoc branch, whose flag is false here and true on
    // resubmission.
    Long templateId = template != null ? template.getId() : null;

    // The portfolio id is resolved before either creation branch runs, so both fill the same
    // portfolio, which is then started or finalized.
    Long portfolioId = resolvePortfolioId(
        templateId, rpId, recordId, null, Boolean.FALSE, getParameters(), ax, c);
    if (template == null) {
      // create action workflow - template_id is null
      createAdhocWorkflow(portfolioId, rpId, recordId, false, getParameters(), ax, c);
    } else {
      createPortfolioFromTemplate(
          templateId, portfolioId, rpId, recordId, (WorkflowItem) null, getParameters(), ax, c);
    }
    
    try {
      // A "Start" parameter starts the workflow at once, with the "forms" parameter passed as the
      // follow flag; without it the prepared portfolio is only finalized.
      if (hasParams(new String[] {"Start"})) {
        boolean follow = MapUtils.getBoolean(getParameters(), "forms");
        startWorkflow(portfolioId, follow, ax, c);
      } else {
        // not started: finalize the prepared portfolio
        WorkflPortfolio workflPortfolio = getPortfolio(portfolioId);
        ServiceLocator.getInstance().getService(PortfolioService.class).finalizePortfolio(workflPortfolio);
        
      }
    } catch (ServiceException se) {
      // The service error with code 4037 is the case logged as uploaded documents having
      // disappeared. It is rethrown with the text translated from "80000799"; any other service
      // error propagates unchanged.
      if (se.getErrorCode() == 4037) {
        Logger.logError("The workflow cannot be created/started since uploaded documents have disappeared");
        String errorMessage = translateWith("80000799");
        throw new ServiceException(errorMessage, se);
      }
      throw se;
    }
    // The response is the portfolio's status map, whether the workflow was started or only
    // finalized.
    result = getPortfolioStatusMap(portfolioId, ax, c);
  }
  
  private final void resubmitWorkflow(Long portfolioId, @NotNull RequestContext ax, @NotNull Connection c)
  throws SQLException, RestException, ServiceException {
    WorkflPortfolio portfolio = getPortfolio(portfolioId);
    // Checks run in order: the portfolio must exist, must have status 1, and the caller needs
    // either edit or view permission on it. Each failure gives a 403.
    if (portfolio == null) {
      throw new RestException("The portfolio with ID " + portfolioId + " doesn't exist.", 403);
    } else if (portfolio.getStatus() != 1) {
      throw new RestException("The portfolio with ID '" + portfolioId 
          + "' is not in the correct state: only workflows created from refused portfolios can be used for resubmission."
          , 403);
    } else if (!canEditPortfolio(portfolio) && !canViewPortfolio(portfolio)) {
      throw new RestException("You don't have permission to use portfolio with ID '"
          + portfolioId + "' for resubmission.", 403);
    }

    Long rpId = getContextId(ax, c);
    Long recordId = getPresetId();
    String oldPid = getRequestParam(new String[] {"oldpid"});
    // The "oldpid" parameter must name an existing portfolio; without it the lookup is skipped and
    // the error message shows "null". Its value is parsed with Long.valueOf, which throws on text
    // that is not a number.
    WorkflPortfolio oldPortfolio = oldPid != null ? getPortfolio(Long.valueOf(oldPid)) : null;
    if (oldPortfolio == null) {
      throw new RestException("No portfolio with ID '" + oldPid + "' found. Resubmission failed.", 403);
    }
    
    // The portfolio is filled ad hoc with the flag set to true and then started directly; it is
    // never only finalized.
    createAdhocWorkflow(
        portfolioId, rpId, recordId, true, getParameters(), ax, c);

    boolean follow = MapUtils.getBoolean(getParameters(), "forms");
    startWorkflow(portfolioId, follow, ax, c);
  }
  
  protected WorkflowTemplate resolveWorkflowTemplate(RequestContext ax, Connection c) 
  throws SQLException, RestException {
    
    // The first path parameter may be a numeric template id, a template short name, or the word
    // "Start".
    String nameOrId = getParamAt(0);
    if (nameOrId == null) {
      // parameter not found, return
      return null;
    }
    // "Start" in the first position means no template, so handleUpdate builds an ad hoc workflow.
    if ("Start".equalsIgnoreCase(nameOrId)) {
      return null;
    }
    // Any all-digit value is treated as an id, so a template whose short name is all digits cannot
    // be reached by name.
    if (StringUtil.isInteger(nameOrId)) {
      WorkflowTemplate template = getTemplate(Long.valueOf(nameOrId));
      Logger.logSevere("Found workflow with shortname '" 
          + template.getShortName() + "' and ID '" + template.getId() + "'.");
      return template;
    }
    WorkflowTemplateMapper wfTemplateDao = DaoFactory.getDao(WorkflowTemplateMapper.class);
    // Only active templates of the caller's org are searched, and when several share the name the
    // first one returned wins.
    List<WorkflowTemplate> templates = wfTemplateDao.findByNameAndActive(nameOrId, Boolean.TRUE, getOrgId3(), c);
    if (!templates.isEmpty()) {
      // found workflow with this short name
      WorkflowTemplate template = templates.get(0);
      Logger.logSevere("Found workflow with shortname '" 
          + template.getShortName() + "' and ID '" + template.getId() + "'.");
      return template;
    }
    // no workflow with given short name
    return null;
  }
  
  private final Map<String, Object> updateAnnotationOptions(
      @NotNull Long templateId, @NotNull Long signatureAnnotationId, 
      RequestContext ax, Connection c) throws SQLException, ServiceException, RestException {
    // A missing template id or SigAnnot parameter ends here with a NullPointerException carrying
    // the message.
    Objects.requireNonNull(templateId, "Workflow template ID must not be null.");
    Objects.requireNonNull(signatureAnnotationId, "Signature Annotation ID must not be null.");
    // check data right
    requireRightFor(templateId, 
        "welroren.secsignid.rest.signatureportal.v1.SPSignatureAnnotation.setSigAnnotationOptionsForWorkflow");
    
    // check annotation
    SigAnnotation annotation = ServiceLocator.getInstance().getService(SigAnnotationManager.class)
        .getAnnotationByOrgAndId(signatureAnnotationId, getOrgId3());
    // Options can be changed unless the annotation's flag is explicitly FALSE; a null flag counts
    // as changeable.
    if (annotation == null || Boolean.FALSE.equals(annotation.getOptionsChangeable())) {
      throw new ServiceException("Cannot set annotation options for signature annotation ID '" 
          + signatureAnnotationId + "': not allowed.");
    }

    // check & get parameters
    if (getRequestParam(new String[] {"showname"}) == null) {
      // Without "showname" nothing is written and the current result is returned unchanged.
      Logger.logSevere("Given workflow-wide annotation settings are null.");
      Logger.logSevere("No update will be performed.");
      return result;
    }
    // Boolean.parseBoolean is true only for "true" in any case, so a missing "showdate" or
    // "showreason" becomes false.
    boolean showName = Boolean.parseBoolean(getRequestParam(new String[] {"showname"}));
    boolean showDate = Boolean.parseBoolean(getRequestParam(new String[] {"showdate"}));
    boolean showReason = Boolean.parseBoolean(getRequestParam(new String[] {"showreason"}));
    String reason = getRequestParam(new String[] {"reason"});
    
    // update options in db
    WfPfAnnotOptions options = new WfPfAnnotOptions();
    options.setSigAnnotationId(signatureAnnotationId);
    options.setShowName(Boolean.valueOf(showName));
    options.setShowDate(Boolean.valueOf(showDate));
    options.setShowReason(Boolean.valueOf(showReason));
    options.setReason(reason);
    try {
      AnnotationOptionsDao dao = DaoFactory.getDao(AnnotationOptionsDao.class);
      // The stored options are keyed by the template id, with the other two id arguments passed as
      // null.
      dao.update(options, null, null, templateId, c);
    } catch (DatabaseException dbe) {
      throw serverErrorWithCause(
          "Cannot update annotation options for workflow template ID '" + templateId 
          + "' and sigannot ID '" + signatureAnnotationId + "'.", dbe);
    }
    // The stored options are not echoed back; the response is whatever result already holds.
    return result;
  }

  @Override
  protected void handleDelete(RequestContext ax, Connection c) 
      throws SQLException, ServiceException, RestException {
    throw methodNotAllowed();
  }
  
  private final Map<String, Object> getAnnotationOptionsList(
          @NotNull Long templateId, RequestContext ax, Connection c) 
                  throws SQLException, ServiceException, RestException {
    Objects.requireNonNull(templateId, 
            "Workflow template ID must not be null.");
    requireRightsFor(templateId, new String[] {
            "welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationList", 
            "welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationListForWorkflows" });
    AnnotationOptionsDao options = DaoFactory.getDao(AnnotationOptionsDao.class);
    // Options are looked up by template id alone; the other two id filters are null.
    List<WfPfAnnotOptions> lAnnotations = options.findAnnotationOptions((Long) null, templateId, (Long) null, c);
    
    // A template without stored options yields an empty map rather than an empty
    // "annotationOptions" list.
    if (lAnnotations.isEmpty()) {
      return Collections.emptyMap();
    }
    
    // return map
    Map<String, Object> res = new HashMap<>();
    res.put("annotationOptions", lAnnotations);
    return res;
  }
  
  private final Map<String, Object> checkPortfolioAndStep(
          @NotNull Long templateId, @NotNull Long signatureAnnotationId,
          RequestContext ax, Connection c) 
                  throws SQLException, ServiceException, RestException {
    Objects.requireNonNull(templateId, "Workflow template ID must not be null.");
    Objects.requireNonNull(signatureAnnotationId, "Signature annotation ID must not be null.");
    requireRightsFor(templateId, new String[] {
            "welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationList", 
            "welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationListForWorkflows" });

    // load annotation options
    AnnotationOptionsDao options = DaoFactory.getDao(AnnotationOptionsDao.class);
    List<WfPfAnnotOptions> lAnnotations = options.findAnnotationOptions((Long) null, templateId, (Long) null, c);

    // check if options exist
    if (lAnnotations.isEmpty()) {
      // not stored in database
      // load signature annotation-parameters from db
      SigAnnotation annotation = ServiceLocator.getInstance().getService(SigAnnotationManager.class)
          .getAnnotationByOrgAndId(signatureAnnotationId, getOrgId3());
      
      // With no template-level options stored, the annotation's own defaults are returned, and a
      // 404 is thrown when the annotation is not found in the org.
      if (annotation == null) {
        throw new RestException(
                "Cannot find signature annotation with ID '" + signatureAnnotationId + "'.",
                404);
      } else {
            // prepare map to return 
        Map<String, Object> returnMap = new HashMap<>();        
        returnMap.put("showname", annotation.getShowName());
        returnMap.put("showdate", annotation.getShowDate());
        returnMap.put("showreason", annotation.getShowReason());
        returnMap.put("reason", annotation.getReason());
        return returnMap;
      }
    } else {
      // Once a template has stored options, exactly one entry must match this annotation id. Zero
      // matches give a 404 instead of falling back to the annotation defaults, and so do two or
      // more.
      List<WfPfAnnotOptions> filteredAnnotations = lAnnotations.stream()
              .filter(o -> o.getSigAnnotationId().equals(signatureAnnotationId))
              .collect(Collectors.toList());
      
      if (filteredAnnotations.size() != 1) {
        throw new RestException(
                "Expected to find one entry of annotation options for workflow template ID '"
                + templateId + "' and sigannot ID '" + signatureAnnotationId + "', but found "
                + filteredAnnotations.size() + ".",
                404);
      }
      
      // prepare Map to return
      Map<String, Object> returnMap = new HashMap<>();
      returnMap.put("showname", filteredAnnotations.get(0).getShowName());
      returnMap.put("showdate", filteredAnnotations.get(0).getShowDate());
      returnMap.put("showreason", filteredAnnotations.get(0).getShowReason());
      returnMap.put("reason", filteredAnnotations.get(0).getReason());
      return returnMap;
    }
  }
  
  private final Map<String, Object> getWorkflowTemplateDetails(
          Long templateId, RequestContext ax, Connection c) 
              throws SQLException, ServiceException, RestException {
    assertDataRight(
            "welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateDetails");
    // The template's details are mapped with the flag false, whereas list entries pass true.
    WorkflowTemplate template = getTemplate(templateId);
    return templateToMap(template, false, ax, c);
  }
  
  private final Map<String, Object> getWorkflowTemplateList(
      RequestContext ax, Connection c) throws RestException, SQLException, ServiceException {
    
    // The "portfoliostatus" parameter switches to another data right and to a list of the
    // templates behind portfolios in that status.
    if (hasAllRequestParams(new String[] {"portfoliostatus"})) {
      // get unstarted workflows
      assertDataRight(
          "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getUnstartedWorkflowList");
      // Integer.parseInt throws NumberFormatException when the status is not a number.
      int pfStatus = Integer.parseInt(getRequestParam(new String[] {"portfoliostatus"}));
      return getPortfolioWorkflows(pfStatus, getOrgId3(), ax, c);
    } else {
      // get all workflow templates
      assertDataRight(
          "welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateList");
      WorkflowTemplate template = new WorkflowTemplate();
      template.setActive(Boolean.FALSE);
      template.setOrgId(getOrgId3());
      WorkflowTemplateMapper wtdao = DaoFactory.getDao(WorkflowTemplateMapper.class);
      List<WorkflowTemplate> templates = wtdao.findMatching(template, c);
      
      // build result
      Map <String, Object> m = new HashMap<>();
      for (WorkflowTemplate t : templates) {
        // Each template is keyed by its id as a string, so the HashMap gives no order.
        m.put(t.getId().toString(), templateToMap(t, true, ax, c));
      }
      return m;
    }
  }
  
  private final Map<String, Object> getPortfolioWorkflows(
      int portfolioStatus, Long orgId, RequestContext ax, Connection c) 
      throws RestException, SQLException, ServiceException {
    Integer portfolioStatusInt = portfolioStatus;
    
    // create filter criteria for workflow templates
    WorkflPortfolio portfolio = new WorkflPortfolio();
    // The portfolio pattern combines type id 1 with the requested status and org through
    // addAndPattern.
    portfolio.setTypeId(Long.valueOf(1L));
    WorkflPortfolio portfolio2 = new WorkflPortfolio();
    portfolio2.setStatus(portfolioStatusInt);
    portfolio2.setOrgId(orgId);
    try {
      portfolio2.addAndPattern(portfolio);
    } catch (ContactDirectoryEntryException e) {
      throw new RestException("Cannot set the portfolio type in workflow pattern: " + e.getMessage(), e);
    }
    portfolio2.setTableName("WorkflPortfolio");
    
    // build workflow template filter
    WorkflowTemplate template = new WorkflowTemplate();
    template.setActive(Boolean.FALSE);
    template.setOrgId(orgId);
    try {
      // The template filter links workflowTemplateId to the portfolio pattern under condition 12.
      // A failure to set it is wrapped in a RestException.
      template.addCondition("workflowTemplateId", 12, portfolio2);
    } catch (DatabaseException dbe) {
      throw new RestException("Cannot set QBEPattern.IN in workflow pattern: " + dbe.getMessage(), dbe);
    }
    
    // execute search
    WorkflowTemplateMapper wtdao = DaoFactory.getDao(WorkflowTemplateMapper.class);
    List<WorkflowTemplate> templates = wtdao.findMatching(template, c);
    
    // build result
    Map<String, Object> retval = new HashMap<>();
    for (WorkflowTemplate t : templates) {
      Map<String, Object> tmap = templateToMap(t, true, ax, c);
      // Each entry carries the requested portfolio status so the client can tell which filter
      // produced it.
      tmap.put("workflpfstatusid", portfolioStatusInt);
      retval.put(t.getId().toString(), tmap);
    }
    
    return retval;
  }
}
