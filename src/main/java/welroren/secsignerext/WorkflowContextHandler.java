/*
 * Handles REST create, read, update, reorder and delete of the workflow contexts that belong to
 * the session's organisation. Reads are chosen by parameter count: none lists all contexts, one
 * returns the details of a context with its email group and generic user groups, and two lists the
 * contexts of a resolved user. Updates either rebuild a context from request parameters, replace
 * its generic group links, or rewrite the index of several contexts. Each path checks its data
 * right or pair rights before touching the DAOs, and workflowContextToMap builds the response
 * entries. Most write paths end by evicting the cache, and getEmptyHtml turns the result into
 * HTML.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.bo.EMailGroup;
import welroren.mobile.bo.GenericUserGroup;
import welroren.workflow.bo.WflContextGrps;
import welroren.workflow.bo.WorkflowContext;

public class WorkflowContextHandler extends WorkflowSignatureBase {
   /**
    * Every request method is accepted; getAllowedMethods hands this set back unchanged.
    */
   private static final Set<Integer> allowedMethods = ALL_METHODS;

   @Override
   protected Set<Integer> getAllowedMethods() {
      return allowedMethods;
   }

   @Override
   public String getDefaultPath(RequestContext requestContext, Connection connection) {
      // Adds nothing to the inherited default path.
      return super.getDefaultPath(requestContext, connection);
   }

   @Override
   protected void handleRequest(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException {
      // Two path parameters ask for the contexts of the user resolved by resolveUserId. One is
      // read as a context id, none lists all contexts, and any other count is refused.
      if (this.getParamCount() == 2) {
         this.result = this.getContextsForUser(this.resolveUserId(true, requestContext, connection), requestContext, connection);
      } else if (this.getParamCount() == 1) {
         this.result = this.getWorkflowContextDetails(this.getLongParam(0), requestContext, connection);
      } else {
         if (this.getParamCount() != 0) {
            throw this.wrongParameterCount();
         }

         this.result = this.getWorkflowContextList(requestContext, connection);
      }

   }

   @Override
   protected void handleUpdate(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException {
      // One parameter updates that context. With none, an order parameter reorders contexts, and
      // without it a new context is created.
      if (this.getParamCount() == 1) {
         this.result = this.updateWorkflowContext(this.getLongParam(0), requestContext, connection);
      } else {
         if (this.getParamCount() != 0) {
            throw this.wrongParameterCount();
         }

         if (this.hasRequestParam("order")) {
            this.updateWorkflowContextOrder(this.getLongList("order"), requestContext, connection);
         } else {
            this.result = this.createWorkflowContext(requestContext, connection);
         }
      }

      // The cache is evicted after every update branch that returns normally. A thrown exception
      // skips the eviction.
      this.evictCache();
   }

   @Override
   protected void handleDelete(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException {
      if (this.getParamCount() == 1) {
         // Exactly one parameter is accepted, read as an array of context ids.
         this.deleteWorkflowContexts(this.getLongArrayParam(0), requestContext, connection);
      } else {
         throw this.wrongParameterCount();
      }
   }

   private final Map<String, Object> getWorkflowContextList(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException {
      this.assertDataRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.getSignaturePortalWorkflowContextList");
      // A LinkedHashMap keeps the order in which the DAO returns the contexts, keyed by the id as
      // a string.
      Map map = new LinkedHashMap();

      for (WorkflowContext context : DaoFactory.getDao(WorkflowContextDao.class).findByOrgId(this.getOrgId(), connection)) {
         Map contextMap = workflowContextToMap(context);
         map.put(context.getId().toString(), contextMap);
      }

      return map;
   }

   private final Map<String, Object> getContextsForUser(Long userId, RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException {
      // Rights are checked for the portfolioid and workflowstepid pair taken from the request,
      // naming two right identifiers, before any context is loaded.
      this.requireRightsForPair(this.getLongFirst(new String[]{"portfolioid"}), this.getLongFirst(new String[]{"workflowstepid"}), "welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.getSignaturePortalWorkflowContextList", "welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.getWorkflowContextListForWorkflows");
      Map map = new LinkedHashMap();

      List contexts;
      try {
         contexts = DaoFactory.getDao(WorkflowContextDao.class).getContextsForUser(userId, this.getOrgId(), this.serverSession, connection);
      } catch (DatabaseException e) {
         // A DatabaseException from the DAO is turned into a server error that carries the cause.
         throw this.serverErrorWithCause("Could not load workflow context list for useridid", e);
      }

      for (WorkflowContext context : (List<WorkflowContext>) contexts) {
         Map contextMap = workflowContextToMap(context);
         map.put(context.getId().toString(), contextMap);
      }

      return map;
   }

   private final Map<String, Object> getWorkflowContextDetails(Long contextId, RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException {
      this.assertDataRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.getSignaturePortalWorkflowContextDetails");
      WorkflowContext context = DaoFactory.getDao(WorkflowContextDao.class).findById(contextId, this.getOrgId(), connection);
      if (context == null) {
         throw this.itemNotFound("WorkflowContext", (Object)contextId);
      } else {
         Map map = workflowContextToMap(context);
         // The three email group keys are always present and set to null when the context has no
         // email group, so clients can rely on them.
         if (context.getEMailGroupId() != null) {
            EMailGroup emailGroup = ServiceLocator.getInstance().getService(EMailGroupService.class).getEMailGroup(context.getEMailGroupId(), this.getOrgId());
            map.put("emailgroupname", emailGroup.getName());
            map.put("emailgroupshortname", emailGroup.getShortName());
            map.put("emailgroupdescription", emailGroup.getDescription());
         } else {
            map.put("emailgroupname", (Object)null);
            map.put("emailgroupshortname", (Object)null);
            map.put("emailgroupdescription", (Object)null);
         }

         Long orgId = this.getOrgId();
         List groupLinks = DaoFactory.getDao(WflContextGrpsDao.class).getGroupsForContext(contextId, connection);
         if (!groupLinks.isEmpty()) {
            Map groups = new HashMap();

            for (WflContextGrps grps : (List<WflContextGrps>) groupLinks) {
               GenericUserGroup userGroup = DaoFactory.getDao(GenericUserGroupDao.class).findById(grps.getGenericUserGroupId(), connection);
               // Each linked generic group must belong to the caller's organisation. A single
               // foreign group fails the whole request with a server error.
               if (!userGroup.getOrgId().equals(orgId)) {
                  throw this.serverError("Cannot get workflow context details as it is linked to another group of a different org.");
               }

               Map groupMap = this.toGenericGroupMap(userGroup, connection);
               groups.put(userGroup.getId().toString(), groupMap);
            }

            map.put("genericgroups", groups);
         } else {
            // With no group links, genericgroups is null rather than an empty map.
            map.put("genericgroups", null);
         }

         return map;
      }
   }

   private final Map<String, Object> createWorkflowContext(RequestContext requestContext, Connection connection) throws RestException, ServiceException, SQLException {
      this.assertDataRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.createSignaturePortalWorkflowContext");

      WorkflowContext context;
      try {
         // Validation failures while building the context, whether RestException or
         // ValidationException, are reported as 400 with the original message.
         context = this.buildWorkflowContext(false, requestContext, connection);
      } catch (RestException | ValidationException e) {
         throw new RestException(e.getMessage(), 400, e);
      }

      try {
         DaoFactory.getDao(WorkflowContextDao.class).insert(context, connection);
         // The response is built from the same context object that was passed to insert.
         return workflowContextToMap(context);
      } catch (DatabaseException e) {
         throw this.serverErrorWithCause("Cannot insert workflow context", e);
      }
   }

   private final Map<String, Object> updateWorkflowContext(Long contextId, RequestContext requestContext, Connection connection) throws RestException, ServiceException, SQLException {
      this.assertDataRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.updateSignaturePortalWorkflowContext");
      // The lookup is scoped to the organisation, so an id from another organisation is reported
      // as not found.
      if (DaoFactory.getDao(WorkflowContextDao.class).findById(contextId, this.getOrgId(), connection) == null) {
         throw this.itemNotFound("WorkflowContext", (Object)contextId);
      } else if (this.hasRequestParam("genericgroupids")) {
         // When genericgroupids is sent, only the group links are replaced and every other field
         // of the context stays as it is.
         return this.updateGenericGroups(contextId, requestContext, connection);
      } else {
         WorkflowContext context;
         try {
            context = this.buildWorkflowContext(true, requestContext, connection);
         } catch (RestException | ValidationException e) {
            throw new RestException(e.getMessage(), 400, e);
         }

         // The filter matches on the id alone; the organisation check was done by the findById
         // call above.
         WorkflowContext where = new WorkflowContext();
         where.setId(contextId);

         try {
            DaoFactory.getDao(WorkflowContextDao.class).updateMatching(context, where, connection);
         } catch (DatabaseException e) {
            throw this.serverErrorWithCause("Cannot update workflow context", e);
         }

         // The built context carries no id of its own, so the id is set only so the response map
         // shows it.
         context.setId(contextId);
         return workflowContextToMap(context);
      }
   }

   /**
    * Each id gets its position in the list as its index; for example, ids [7, 3, 9] get indexes 0,
    * 1 and 2. The filter also includes the organisation, so an id from another organisation
    * matches no row and is reported as not found. A count above one is a server error. Rows
    * updated before a failure are not undone by this method.
    */
   private final void updateWorkflowContextOrder(List<Long> ids, RequestContext requestContext, Connection connection) throws RestException, ServiceException, SQLException {
      this.assertDataRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.updateSignaturePortalWorkflowContext");
      Logger.debug("Update signature portal workflow context order.");
      if (CollectionUtils.isNotEmpty((Collection)ids)) {
         WorkflowContextDao contextDao = DaoFactory.getDao(WorkflowContextDao.class);
         // each context gets its position in the given list as index
         int i = 0;

         for (Long id : ids) {
            WorkflowContext where = new WorkflowContext();
            where.setId(id);
            where.setOrgId(this.getOrgId());
            WorkflowContext values = new WorkflowContext();
            values.setIndex((long)(i++));

            try {
               long updatedCount = contextDao.updateMatching(values, where, connection);
               if (updatedCount == 0L) {
                  throw this.itemNotFound("WorkflowContext", (Object)id);
               }

               if (updatedCount > 1L) {
                  throw this.serverError("Updated " + updatedCount + " entries in WorkflowContext with ID '" + id + "'. Must be exactly 1!");
               }
            } catch (DatabaseException e) {
               throw this.serverErrorWithCause("Cannot update workflow context order", e);
            }
         }
      }

   }

   private final Map<String, Object> updateGenericGroups(Long contextId, RequestContext requestContext, Connection connection) throws RestException, SQLException, ServiceException {
      // Replaces all links: existing links are deleted first and then the posted ids are added. An
      // empty or missing list therefore leaves the context with no groups.
      List groupIds = this.getLongList("genericgroupids");
      WflContextGrpsDao grpsDao = DaoFactory.getDao(WflContextGrpsDao.class);
      grpsDao.deleteGroupsForContext(contextId, connection);
      if (CollectionUtils.isNotEmpty((Collection)groupIds)) {
         for (Long groupId : (List<Long>) groupIds) {
            try {
               grpsDao.addGroupToContext(contextId, groupId, connection);
            } catch (DatabaseException e) {
               throw this.serverErrorWithCause("Cannot add generic group " + groupId + " to workflow context " + contextId, e);
            }
         }
      }

      // The reply is the full detail map, which checks the details data right again.
      return this.getWorkflowContextDetails(contextId, requestContext, connection);
   }

   private final void deleteWorkflowContexts(Long[] ids, RequestContext requestContext, Connection connection) throws RestException, ServiceException, SQLException {
      this.assertDataRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.deleteSignaturePortalWorkflowContext");
      // A null or empty id array does nothing and evicts no cache.
      if (ids != null && ids.length >= 1) {
         WorkflowContextDao contextDao = DaoFactory.getDao(WorkflowContextDao.class);

         for (Long id : ids) {
            // Each delete is scoped to the caller's organisation.
            contextDao.delete(id, this.getOrgId(), connection);
         }

         this.evictCache();
      }
   }

   @NotNull
   private final WorkflowContext buildWorkflowContext(boolean update, RequestContext requestContext, Connection connection) throws RestException, ValidationException {
      WorkflowContext context = new WorkflowContext();
      context.setOrgId(this.getOrgId());
      context.setIndex(0L);
      String name = this.getRequestParamDecoded("contextname", "shortname");
      if (StringUtil.isEmpty(name)) {
         throw new RestException("No name for workflow context given.", 400);
      } else {
         context.setShortName(name.replaceAll("/", "-"));
         // on update, empty fields are collected so that they are cleared
         ArrayList emptyFields = new ArrayList();
         context.setNote(this.getRequestParamDecoded(new String[]{"note"}));
         if (update && StringUtil.isEmpty(context.getNote())) {
            emptyFields.add("note");
         }

         context.setDescription(this.getRequestParamDecoded(new String[]{"description"}));
         if (update && StringUtil.isEmpty(context.getDescription())) {
            emptyFields.add("description");
         }

         String index = this.getRequestParam(new String[]{"wrkflcontextindex"});
         if (!StringUtil.isEmpty(index)) {
            context.setIndex(Long.valueOf(index));
         }

         context.setAllowUser(Boolean.valueOf(this.getRequestParam(new String[]{"allowuser"})));
         context.setAllowExternalUser(Boolean.valueOf(this.getRequestParam(new String[]{"allowexternaluser"})));
         context.setAllowUserGroups(Boolean.valueOf(this.getRequestParam(new String[]{"allowusergroups"})));
         context.setAllowPlaceholder(Boolean.valueOf(this.getRequestParam(new String[]{"allowplaceholder"})));
         context.setAddMenuItem(Boolean.valueOf(this.getRequestParam(new String[]{"addmenuitem"})));
         context.setMenuItemLabel(this.getRequestParamDecoded(new String[]{"menuitemlabel"}));
         if (update && StringUtil.isEmpty(context.getMenuItemLabel())) {
            emptyFields.add("menuItemLabel");
         }

         context.setSelectItemLabel(this.getRequestParamDecoded(new String[]{"selectitemlabel"}));
         if (update && StringUtil.isEmpty(context.getSelectItemLabel())) {
            emptyFields.add("selectItemLabel");
         }

         Long emailGroupId = this.getLongFirst(new String[]{"emailgroupid"});
         context.setEMailGroupId(emailGroupId);
         if (update && emailGroupId == null) {
            emptyFields.add("eMailGroupId");
         }

         context.setSupportPhoneNumber(this.getRequestParamDecoded(new String[]{"supportphonenumber"}));
         if (update && StringUtil.isEmpty(context.getSupportPhoneNumber())) {
            emptyFields.add("supportphonenumber");
         }

         context.setSupportEmailAddress(this.getRequestParamDecoded(new String[]{"supportemailaddres"}));
         if (update && StringUtil.isEmpty(context.getSupportEmailAddress())) {
            emptyFields.add("supportemailaddres");
         }

         context.setSupportWebsite(this.getRequestParamDecoded(new String[]{"supportwebsite"}));
         if (update && StringUtil.isEmpty(context.getSupportWebsite())) {
            emptyFields.add("supportwebsite");
         }

         context.setSupportManual(this.getRequestParamDecoded(new String[]{"supportmanual"}));
         if (update && StringUtil.isEmpty(context.getSupportManual())) {
            emptyFields.add("supportmanual");
         }

         context.setSupportMessage(this.getRequestParamDecoded(new String[]{"supportmsg"}));
         if (update && StringUtil.isEmpty(context.getSupportMessage())) {
            emptyFields.add("supportmsg");
         }

         context.setSupportStartDay(this.getLongFirst(new String[]{"supportstartday"}));
         context.setSupportEndDay(this.getLongFirst(new String[]{"supportendday"}));
         context.setSupportStartHour(this.getLongFirst(new String[]{"supportstarthour"}));
         context.setSupportEndHour(this.getLongFirst(new String[]{"supportendhour"}));
         if (update && !emptyFields.isEmpty()) {
            context.setNullAttributes((String[])emptyFields.toArray(new String[0]));
         }

         return context;
      }
   }

   private static Map<String, Object> workflowContextToMap(WorkflowContext context) {
      // Starts from the base map and adds the short name as name, the name as contextname, the id
      // as contextid and the email group id.
      Map map = toBaseMap(context);
      map.put("name", context.getShortName());
      map.put("contextname", context.getName());
      map.put("contextid", context.getId());
      map.put("emailgroupid", context.getEMailGroupId());
      return map;
   }

   @Override
   public StringBuilder getEmptyHtml() {
      // The create and update dialog pattern always comes first. With one parameter, the details
      // pattern is appended and filled from the result, and the rendered generic groups get their
      // two translated headers before being put in place of the genericgroupsitem marker.
      // Otherwise the result map is rendered as a list.
      StringBuilder builder = new StringBuilder(this.getPattern("pattern/pattern_workflow_context_create_update_dialog.html"));
      if (this.getParamCount() == 1) {
         builder.append(this.getPattern("pattern/pattern_workflow_context_details.html"));
         StringUtil.replacePatternsFlagged(builder, toStringMap(this.result), true);
         StringBuilder groupsBuilder = HtmlPage.renderGenericGroups(this, (Map)this.result.get("genericgroups"));
         Map map = new HashMap();
         map.put("%genUserGroupListHeader%", this.translateWith("50011875"));
         map.put("%assignGenUserGroupHeader%", this.translateWith("50010799"));
         StringUtil.replacePatternsFlagged(groupsBuilder, map, false);
         StringUtil.replacePatternsFlagged(builder, Collections.singletonMap("%genericgroupsitem%", groupsBuilder.toString()), false);
      } else {
         builder.append(this.renderMap(this.result, "workflow_context", true));
      }

      return builder;
   }
}
