/*
 * Serves procuration supplement patterns for the session's organisation over REST. Reads return
 * all patterns in index order, one pattern with its assigned generic user groups, or the pattern
 * that applies to a user or portfolio step. Updates create, edit or reorder patterns, or replace a
 * pattern's group assignments. Deletes remove each pattern's group mappings before the pattern
 * itself. Each handler leaves its output in the inherited result field, which getEmptyHtml later
 * renders as a details page or a list page, so rendering depends on the handler having run first.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.GenericUserGroup;
import welroren.workflow.bo.WflProcureGrps;
import welroren.workflow.bo.WflProcurePttrn;

public class ProcurationPatternHandler extends WorkflowSignatureBase
{

  private static final Set<Integer> DefaultAllowedMethodsGet = ALL_METHODS;

  @Override
  protected Set<Integer> getAllowedMethods()
  {
    return DefaultAllowedMethodsGet;
  }

  @Override
  protected void handleRequest(RequestContext context, Connection conn)
    throws SQLException, ServiceException, RestException
  {
    // Two or more path parameters select the portfolio or user lookup, one selects the details of
    // a single pattern, and none lists every pattern of the org.
    if (getParamCount() >= 2)
    {
      Long portfolioId = getLongParamByName("Portfolio");
      Long workflowStepId = getLongParamByName("WorkflowStep");

      // If a portfolio id and a step id were passed and the user has the
      // procure right, load the patterns via the portfolio
      if (portfolioId != null && workflowStepId != null && ProcureRights.hasProcureRight(serverSession))
      {
        // This branch needs both ids and the procure right. If the org's workflow configuration
        // turns the flag off, loadPortfolioFallback returns the current result unchanged.
        result = loadPortfolioFallback(portfolioId, workflowStepId, context, conn);
      }
      else
      {
        // Any resolved user id is used below. Without a portfolio a null user id is a client
        // error, while with a portfolio a null user id falls back to the full list.
        Long userId = resolveUserId(false, context, conn);
        if (portfolioId != null)
        {
          // The step id may be null here, because this branch is also reached when the caller
          // lacks the procure right.
          result = loadPortfolioPattern(portfolioId, workflowStepId, userId, context, conn);
        }
        else
        {
          if (userId != null)
            result = loadOwnPattern(userId, context, conn);
          else
            throw new RestException("Cannot get procuration suplement pattern. userIdId is null or was not found.", 400);
        }
      }
    }
    else if(getParamCount() == 1)
    {
      // The single parameter is the pattern id, and the lookup is scoped to the session's org.
      result = loadPatternDetails(getLongParamByName("SPProcuration"), context, conn);
    }
    else if(getParamCount() != 0)
    {
      throw wrongParameterCount();
    }
    else
    {
      result = loadAllPatterns(context, conn);
    }
  }

  @Override
  protected void handleUpdate(RequestContext context, Connection conn)
          throws SQLException, ServiceException, RestException
  {
    // One path parameter edits that pattern. With none, an "order" request parameter reorders the
    // patterns, and any other request creates a new one.
    if(getParamCount() == 1) {
      result = updatePattern(getLongParamByName("SPProcuration"), context, conn);
    } else if(getParamCount() != 0) {
      throw wrongParameterCount();
    } else if(hasRequestParam("order")){
      List<Long> newOrderList = getLongList("order");
      // Reordering assigns nothing to result, so the response carries whatever result already
      // held.
      updatePatternOrder(newOrderList, context, conn);

    } else {
      result = createPattern(context, conn);
    }
  }

  @Override
  protected void handleDelete(RequestContext context, Connection conn)
    throws SQLException, ServiceException, RestException
  {
    if(getParamCount() == 1)
    {
      // The single path parameter is read as an array of ids, so one request can delete several
      // patterns.
      Long patternIds[] = getLongArrayParam(0);
      deletePatterns(patternIds, context, conn);
    }
    else
    {
      throw wrongParameterCount();
    }
  }

  private final Map<String,Object> loadAllPatterns(RequestContext context, Connection conn)
    throws RestException, SQLException
  {
    // Both right names are checked before the org's patterns are read.
    requireRights("welroren.secsignid.rest.signatureportal.v1.SPProcuration.getProcurationAbbreviationList",
                        "welroren.secsignid.rest.signatureportal.v1.SPProcuration.getProcurationAbbreviationListForWorkflows");

    return listPatterns(context, conn);
  }

  private final Map<String,Object> listPatterns(RequestContext context, Connection conn)
    throws SQLException
  {
    // The org id restricts the lookup to the session's org. The ascending index order follows the
    // indexes written by updatePatternOrder and createPattern.
    WflProcurePttrn daoBo = new WflProcurePttrn();
    daoBo.setOrgId(getOrgId());
    daoBo.setOrderBy("procurePttrnIndex ASC");

    ProcurePatternDao genDao = new ProcurePatternDao(context, getRequestContext());
    List<WflProcurePttrn> patternList = genDao.findMatching(daoBo, conn);

    // The insertion-ordered map keeps the index order from the query while keying each pattern by
    // its id string.
    Map<String,Object> resultMap = new LinkedHashMap<String,Object>();
    for(WflProcurePttrn daoBos : patternList)
    {
      resultMap.put(daoBos.getId().toString(), toPatternMap(daoBos));
    }

    return resultMap;
  }

  /** A pattern as the client gets it: its attributes by lower-case name and its id. */
  private static Map<String,Object> toPatternMap(WflProcurePttrn pattern)
  {
    Map<String,Object> map = BaseDao.toMap(pattern, false, true);
    // The id is put in explicitly so the client can address the pattern in later detail, update
    // and delete calls.
    map.put("id", pattern.getId());
    return map;
  }

  private final Map<String,Object> loadOwnPattern(Long userId,
          RequestContext context, Connection conn)
    throws RestException, SQLException, ServiceException
  {
    // Reading one's own pattern needs no extra right, but reading another user's pattern needs the
    // list right. The user id is non-null here because the caller checks it first.
    if(!getSessionUserId().equals(userId))
      requireRight("welroren.secsignid.rest.signatureportal.v1.SPProcuration.getProcurationAbbreviationList");

    return getPattern(userId, context, conn);
  }

  private final Map<String,Object> loadPortfolioPattern(Long portfolioId,
    Long workflowStepId, Long userId, RequestContext context, Connection conn)
    throws RestException, SQLException, ServiceException
  {
    // The portfolio and step are checked against the portfolio details right before any pattern is
    // returned.
    requireRightForPair(portfolioId, workflowStepId, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioDetails");
    if(userId != null)
    {
      return getPattern(userId, context, conn);
    }
    else
    {
      return listPatterns(context, conn);
    }
  }

  private final Map<String,Object> loadPortfolioFallback(Long portfolioId,
    Long workflowStepId, RequestContext context, Connection conn)
    throws RestException, SQLException
  {
    requireRightForPair(portfolioId, workflowStepId, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioDetails");
    // The org-level "externprocurabbrv" flag decides whether portfolio viewers with the procure
    // right see the full pattern list.
    if(loadWorkflowConf(getOrgId(), context, conn).getBooleanValue("externprocurabbrv"))
      return listPatterns(context, conn);
    else
      return result;
  }

  private final Map<String,Object> getPattern(Long userId,
    RequestContext context, Connection conn)
    throws RestException, SQLException, ServiceException
  {
    // The pattern data comes from the profile data provider service, so the context and connection
    // passed in are not used here.
    return ServiceLocator.getInstance().getService(ProfileDataProvider.class).getProcurePatternData(userId);
  }

  private final Map<String,Object> loadPatternDetails(Long procAbbrvId, RequestContext context,
          Connection conn) throws RestException,
          SQLException, ServiceException {
    requireRight("welroren.secsignid.rest.signatureportal.v1.SPProcuration.getProcurationAbbreviationDetails");
    // A null id is rejected with 400 inside loadPatternById. An id outside the session's org comes
    // back as null and is reported as not found.
    WflProcurePttrn pattern = loadPatternById(procAbbrvId, context, conn);
    if(pattern == null)
      throw new RestException("Cannot get procuration suplement pattern. procAbbrvId was not found.", 400);
    Map<String,Object> resultMap = toPatternMap(pattern);
    
    Long orgId = getOrgId();
    ProcureGrpMapper procureGroupsDao =
      new ProcureGrpMapper(context, getRequestContext());
    List<WflProcureGrps> assigningGroups =
    procureGroupsDao.getMappings(procAbbrvId, conn); // all groups that are assigned to this pattern/procuration supplement

    // With no mappings, "genericgroups" is present but null, and the HTML renderer receives that
    // null.
    if (!assigningGroups.isEmpty())
    {
        GenericUserGroup genGroup = null;
        Map<String, Object> groups = new HashMap<String,Object>();
        for (WflProcureGrps assignGrp : assigningGroups)
        {
            genGroup = DaoFactory.getDao(GenericUserGroupDao.class).findById(assignGrp.getGenericUserGroupId(), conn);
            // A group from another org fails the whole request with a server error instead of
            // being skipped, so partial group lists are never returned.
            if (genGroup.getOrgId().equals(orgId))
            {
                groups.put(assignGrp.getGenericUserGroupId().toString(), toGenericGroupMap(genGroup, conn));
            }
            else
            {
                throw serverError("Cannot get procuration abbreviation details as it is linked to another group of a different org.");
            }
        }
        resultMap.put("genericgroups", groups);
    }
    else
        resultMap.put("genericgroups", null);
    
    return resultMap;
  }

  private final Map<String,Object> createPattern(RequestContext context, Connection conn)
          throws RestException, ServiceException, SQLException {
    if(!hasDataRight("welroren.secsignid.rest.signatureportal.v1.SPProcuration.createProcurationAbbreviation"))
      throw new RestException("User '" + serverSession.getUserName() +
              "' is not allowed to create procuration supplement.", 403);

    // A new pattern is built with index 0, so it sorts ahead of reordered patterns until the next
    // reorder.
    WflProcurePttrn daoBo = buildPatternFromRequest(false);

    ProcurePatternDao genDao = new ProcurePatternDao(context, getRequestContext());
    try
    {
      genDao.insert(daoBo, conn);
    }
    catch(DatabaseException ex)
    {
      throw serverError("Could not insert procuration supplement" + ex);
    }
    return toPatternMap(daoBo);
  }

  private final Map<String,Object> updatePattern(Long procAbbrvId, RequestContext context, Connection conn)
          throws RestException, SQLException, ServiceException {
    if(!hasDataRight("welroren.secsignid.rest.signatureportal.v1.SPProcuration.updateProcurationAbbreviation"))
      throw new RestException("User '" + serverSession.getUserName() +
              "' is not allowed to update procuration supplement.", 403);

    String updateMode = getRequestParam("update");

    // Sending "genericgroupids", or update=genericgroups, switches from editing attributes to
    // replacing group assignments. The two kinds of change never happen in one request.
    if(!hasRequestParam("genericgroupids") && !"genericgroups".equals(updateMode))
    {
      // This org-scoped existence check makes an id from another org fail with 400 before anything
      // is written.
      WflProcurePttrn pattern = loadPatternById(procAbbrvId, context, conn);
      if(pattern == null)
        throw new RestException("Cannot get procuration suplement pattern. procAbbrvId was not found.", 400);
      WflProcurePttrn daoBo = buildPatternFromRequest(true);

      // The key object carries only the id, so the update matches exactly this pattern row.
      WflProcurePttrn patternId = new WflProcurePttrn();
      patternId.setId(pattern.getId());

      ProcurePatternDao genDao = new ProcurePatternDao(context, getRequestContext());
      try
      {
        genDao.updateMatching(daoBo, patternId, conn);
      }
      catch(DatabaseException ex)
      {
        throw serverError("Could not update procuration supplement" + ex);
      }

      // The bo built from the request has no id, so it is set here for the response map.
      daoBo.setId(pattern.getId());
      return toPatternMap(daoBo);
    }
    else
      return updateGenericGroups(procAbbrvId, context, conn);
  }

  private final void updatePatternOrder(List<Long> newOrderList, RequestContext context, Connection conn)
          throws RestException, ServiceException, SQLException {
    requireRight("welroren.secsignid.rest.signatureportal.v1.SPProcuration.updateProcurationAbbreviation");
    Logger.logSevere("Update signature portal procuration abbreviation pattern order.");

    if (CollectionUtils.isNotEmpty(newOrderList))
    {
      WflProcurePttrn updateBo, updateIdBo;
      ProcurePatternDao patternDao = new ProcurePatternDao(context, getRequestContext());

      // Indexes follow list position starting at 0. For example, order [12, 7, 30] gives pattern
      // 12 index 0, pattern 7 index 1 and pattern 30 index 2. Patterns left out of the list keep
      // their old index.
      int i = 0;
      for (Long patternId : newOrderList)
      {
        updateIdBo = new WflProcurePttrn();
        updateIdBo.setId(patternId);
        // Adding the org id to the key means ids from another org match no row.
        updateIdBo.setOrgId(getOrgId());

        updateBo = new WflProcurePttrn();
        updateBo.setProcurePttrnIndex(Long.valueOf(i++));

        try
        {
          patternDao.updateMatching(updateBo, updateIdBo, conn);
        }
        catch (DatabaseException e)
        {
          // A failure stops the loop after the earlier rows in the list have already been sent for
          // update.
          throw serverErrorWithCause("Cannot update procuration abbreviation pattern order", e);
        }
      }
    }
  }

  private final Map<String,Object> updateGenericGroups(Long procAbbrvId, RequestContext context, Connection conn)
          throws RestException, SQLException, ServiceException {
    // Every group id is validated before the existing mappings are touched. One unknown group, or
    // one from another org, leaves the current assignments intact.
    List<Long> genericgroupids = getLongList("genericgroupids");
    WflProcurePttrn pattern = loadPatternById(procAbbrvId, context, conn);
    if(pattern == null)
      throw new RestException("Cannot get procuration suplement pattern. procAbbrvId was not found.", 400);

    Long orgId = getOrgId();
    if(CollectionUtils.isNotEmpty(genericgroupids))
    {
      for(Long genericgroupid : genericgroupids)
      {
        GenericUserGroup genGroup = DaoFactory.getDao(GenericUserGroupDao.class).findById(genericgroupid, conn);
        if(genGroup == null || !orgId.equals(genGroup.getOrgId()))
          throw new RestException("Cannot assign procuration supplement to a group that was not found in the org.", 400);
      }
    }

    ProcureGrpMapper procureGroupsDao =
      new ProcureGrpMapper(context, getRequestContext());

    // First delete all assignments of the procuration abbreviation.
    procureGroupsDao.deleteByProcureId(procAbbrvId, conn);
    // An empty or missing id list leaves the pattern with no groups after the delete, which is how
    // all assignments are cleared.
    if(CollectionUtils.isNotEmpty(genericgroupids))
    {
      for(Long genericgroupid : genericgroupids)
      {
        procureGroupsDao.createMapping(procAbbrvId, genericgroupid, conn);
      }
    }

    // The reply holds the pattern's own attributes, not the new group list.
    return toPatternMap(loadPatternById(procAbbrvId, context, conn));
  }

  private final void deletePatterns(Long[] procAbbrvIds, RequestContext context, Connection conn)
    throws RestException, ServiceException, SQLException
  {
    if(!hasDataRight("welroren.secsignid.rest.signatureportal.v1.SPProcuration.deleteProcurationAbbreviation"))
      throw new RestException("User '" + serverSession.getUserName() +
              "' is not allowed to delete procuration supplement.", 403);

    // A null or empty array deletes nothing and gives no error.
    if(procAbbrvIds != null && procAbbrvIds.length >= 1) // at least 1 element
    {
      ProcurePatternDao pDao = new ProcurePatternDao(context, getRequestContext());
      ProcureGrpMapper procureGroupsDao = new ProcureGrpMapper(context, getRequestContext());
      for(Long procAbbrvId : procAbbrvIds)
      {
        // Ids are checked one at a time, so a missing id fails the request after earlier ids in
        // the array were already deleted.
        WflProcurePttrn procAbbrvDaoBo = loadPatternById(procAbbrvId, context, conn);
        if(procAbbrvDaoBo == null)
          throw new RestException("Cannot get procuration suplement pattern. procAbbrvId was not found.", 400);

        // First delete all assignments of the procuration abbreviation.
        procureGroupsDao.deleteByProcureId(procAbbrvId, conn);

        // Then, delete the procuration supplement pattern
        pDao.delete(procAbbrvDaoBo, conn);
      }
    }
  }

  /**
   * A null id is always rejected with 400, while an unknown or foreign-org id returns null and
   * each caller decides how to report it.
   */
  private final WflProcurePttrn loadPatternById(Long procAbbrvId, RequestContext context, Connection conn)
    throws RestException, SQLException, ServiceException
  {
    if(procAbbrvId == null)
      throw new RestException("Cannot get procuration suplement pattern. procAbbrvId is null.", 400);
    
    Long orgId = getOrgId();

    ProcurePatternDao pDao = new ProcurePatternDao(context, getRequestContext());
    return pDao.findByIdAndOrg(procAbbrvId, orgId, conn);
  }

  private final WflProcurePttrn buildPatternFromRequest(boolean partial)
    throws RestException
  {
    String shortname = getRequestParam("shortname");
    // The short name is required both when creating and when editing, so every attribute update
    // must resend it.
    if(StringUtil.isNullOrEmpty(shortname))
      throw new RestException("Shortname for procuration supplement is null.", 400);
    WflProcurePttrn daoBo = new WflProcurePttrn();
    daoBo.setOrgId(getOrgId());
    daoBo.setShortName(shortname);

    // When creating, the display name is stored as given, even if it is empty or absent.
    String displayName = getRequestParam("displayname");
    // On a partial update an empty display name clears the stored display name instead of setting
    // one.
    if(partial && StringUtil.isNullOrEmpty(displayName))
      daoBo.setNullAttributes("displayName");
    else
      daoBo.setDisplayName(displayName);
    
    // A new pattern carries index 0. Ordering is only changed through updatePatternOrder.
    if(!partial)
      daoBo.setProcurePttrnIndex(Long.valueOf(0l));
    return daoBo;
  }

  @Override
  public String getDefaultPath(RequestContext context, Connection conn)
  {
    return super.getDefaultPath(context, conn);
  }

  @Override
  public StringBuilder getEmptyHtml()
  {
    // Exactly one path parameter matches the details lookup of handleRequest, and any other count
    // renders result as a list.
    return getParamCount() == 1 ? buildDetailsHtml() : buildListHtml();
  }

  private final StringBuilder buildDetailsHtml()
  {
    StringBuilder html = getTemplate("pattern/pattern_procuresppl_details.html");
    // The details template is filled from the string form of the pattern's attributes in result.
    StringUtil.replacePatterns(html, toStringMap(result));

    @SuppressWarnings("unchecked")
    StringBuilder genGroupHtml =
      HtmlPage.renderGenericGroups(this,
        (Map<String, Object>) result.get("genericgroups"));
    Map<String, String> tempReplacements = new HashMap<String, String>();
    // The two group section headers are filled with translated texts before the group block is
    // inserted into the page.
    tempReplacements.put("%genUserGroupListHeader%", translateWith("50011875"));
    tempReplacements.put("%assignGenUserGroupHeader%", translateWith("50010799"));
    StringUtil.replacePatternsFlagged(genGroupHtml, tempReplacements, false);

    // The rendered group block replaces the single placeholder reserved for it in the details
    // template.
    tempReplacements = Collections.singletonMap("%genericgroupsitem%", genGroupHtml.toString());
    return StringUtil.replacePatternsFlagged(html, tempReplacements, false);
  }

  private final StringBuilder buildListHtml()
  {
    return renderMap(result, "procuresppl", true);
  }
}
