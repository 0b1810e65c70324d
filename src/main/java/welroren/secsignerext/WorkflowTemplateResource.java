package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import welroren.forms.bo.Form;
import welroren.forms.bo.FormWorkflowStep;
import welroren.secpki.bo.EmailInbox;
import welroren.workflow.bo.AutoSigPos;
import welroren.workflow.bo.WflActionOption;
import welroren.workflow.bo.WorkflAccess;
import welroren.workflow.bo.WorkflAdmin;
import welroren.workflow.bo.WorkflClosure;
import welroren.workflow.bo.WorkflDocTmplt;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowAction;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WorkflowManager;
import welroren.workflow.bo.WorkflowObserver;
import welroren.workflow.bo.WorkflowStep;
import welroren.workflow.bo.WorkflowTemplate;

public class WorkflowTemplateResource extends WorkflowPortfolioProcessor
{		
	/** The flags that mark the user's roles in the entries of the role lists. */
	private static final List<String> ROLE_FLAGS = Collections.unmodifiableList(Arrays.asList("creator", "editor", "user"));

	private static final Set<Integer> supportedTypes = ALL_METHODS;

	@Override
	protected Set<Integer> getAllowedMethods() 
	{
		return supportedTypes;
	}


	@Override
	protected void handleRequest(RequestContext requestContext, Connection con) throws SQLException, ServiceException, RestException
	{
		// one url parameter: context, editable templates or template ids
		if (getParamCount() == 1)
		{
			// GET all available templates for context
			if (hasParams("Context"))
			{
				result = getTemplatesByContext(null, requestContext, con);
			}
			else if (hasParams("Editable"))
			{
				// GET templates created or editable by the current user
				final Map<String, Object> createdTemplates = getCreatedTemplates(CurrentUser.getId(), requestContext, con);
				// Results are merged into result rather than assigned, so templates both created
				// and editable by the user end up in one entry.
				mergeRoleFlags(result, createdTemplates);
				final Map<String, Object> editableTemplates = getEditableTemplates(CurrentUser.getId(), requestContext, con);
				mergeRoleFlags(result, editableTemplates);
			}
			else
			{
				// GET by id(s)
				result = getTemplatesByIds(getLongArrayParam(0), requestContext, con);
			}
		}
		// GET all templates matching search criteria
		else if (getParamCount() == 2)
		{
			String subResName = getParamAt(0);
			// get templates by search-filter template name
			if ("Name".equalsIgnoreCase(subResName))
			{
				result = searchTemplatesByName(getParamAt(1), requestContext, con);
			}
			else if ("Context".equalsIgnoreCase(subResName))
			{
				result = getTemplatesByContext(getParamAt(1), requestContext, con);
			}
			
			else
			{
				// GET all templates by user-id
				final Long userId = getLongParam(1);

				// resource may name several roles
				String[] usergroupNames = StringUtil.splitAny(subResName, RequestPath.plusSpaceChars);
				if (usergroupNames == null || usergroupNames.length < 1)
					throw unknownParameter();

				for (String usergroupname : usergroupNames)
				{
					if ("Creator".equalsIgnoreCase(usergroupname))
					{
						mergeRoleFlags(result, getCreatedTemplates(userId, requestContext, con));
					}

					else if ("Editor".equalsIgnoreCase(usergroupname))
					{
						mergeRoleFlags(result, getEditableTemplates(userId, requestContext, con));
					}

					else if ("User".equalsIgnoreCase(usergroupname))
					{
						mergeRoleFlags(result, getAccessibleTemplates(userId, requestContext, con));
					}
					// invalid sub-resource
					else
					{
						// An unknown role throws even if earlier roles in the same list were
						// already merged.
						throw unknownParameter();
					}
				}
			}
		}
		// GET all templates of all users
		else if (getParamCount() == 0)
		{
			result = listTemplates(requestContext, con);
		}
		// invalid url params
		else
		{
			throw wrongParameterCount();
		}
		
		// Sorting by "datecreated" runs only for two or more entries outside the context lists and
		// rebuilds the result as a LinkedHashMap to keep that order, so any order set by the DAO
		// is replaced by creation-date order. Context lists keep their wrkflContextIndex order.
		boolean contextList = (getParamCount() == 1 && hasParams("Context"))
				|| (getParamCount() == 2 && "Context".equalsIgnoreCase(getParamAt(0)));
		if (result.size() > 1 && !contextList)
		{
			String[] sortCriteria = new String[] {"DateCreated"};
			String orderBy = sortCriteria[0];
			Map<String, Object> sortedResult = new LinkedHashMap<>();
			for (String key : sortedKeys(result, orderBy.toLowerCase()))
			{
				sortedResult.put(key, result.get(key));
			}
			result = sortedResult;
		}
	}
	
	
	@Override
	protected void handleUpdate(RequestContext requestContext, Connection con) throws SQLException, ServiceException, RestException
	{
		if (hasUrlParams())
		{
			Long templateId = getLongParam(0);
			try
			{
				result = updateTemplate(templateId, requestContext, con);
			}
			catch (RestException | SQLException | ServiceException | ConcurrencyException e)
			{
				// Update failures are rethrown as RestException with the template id in the
				// message.
				throw new RestException("Error while updating workflow template " + templateId + ". Reason: " + e.getLocalizedMessage(), e);
			}		
		}
		else if (hasRequestParam("order"))
		{
			// Reordering errors are not wrapped like the create and update paths.
			updateTemplateOrder(getLongList("order"), requestContext, con);
		}
		else 
		{
			try
			{
				result = createTemplate(requestContext, con);
			}
			catch (RestException | SQLException | ServiceException | ConcurrencyException e)
			{
				throw new RestException("Error while creating workflow template. Reason: " + e.getLocalizedMessage(), e);
			}
		}
	}	
	
	@Override
	protected void handleDelete(RequestContext requestContext, Connection con) throws SQLException, ServiceException, RestException
	{
		if (hasUrlParams())
		{
			Long[] templateIds = getLongArrayParam(0);
		 
			// A null id array is answered with 400.
			if (templateIds == null)
			{
				throw new RestException("Could not get IDs from url parameter in REST url '" 
									 + getRestPath() + "'.", 400);
			}
			deleteTemplates(templateIds, requestContext, con);
		}
		else
		{
			throw wrongParameterCount();
		}
	}

	/**
	 * The templates the user created, as list entries by template id, each flagged "creator".
	 */
	private final Map<String, Object> getCreatedTemplates(Long userId, RequestContext requestContext, Connection con) throws SQLException, ServiceException, RestException
	{
		return toRoleEntries(ServiceLocator.getInstance().getService(WorkflowTemplateService.class)
				.getUserCreatedTemplates(userId, getOrgId()), "creator", requestContext, con);
	}

	/**
	 * The templates the user may edit (is an editor, WorkflAdmin, of), as list entries by template
	 * id, each flagged "editor".
	 */
	private final Map<String, Object> getEditableTemplates(Long userId, RequestContext requestContext, Connection con) throws SQLException, ServiceException, RestException
	{
		return toRoleEntries(ServiceLocator.getInstance().getService(WorkflowTemplateService.class)
				.getAdminTemplates(userId, getOrgId()), "editor", requestContext, con);
	}

	/**
	 * The templates the user may use (is a user, WorkflAccess, of), as list entries by template id,
	 * each flagged "user".
	 */
	private final Map<String, Object> getAccessibleTemplates(Long userId, RequestContext requestContext, Connection con) throws SQLException, ServiceException, RestException
	{
		return toRoleEntries(ServiceLocator.getInstance().getService(WorkflowTemplateService.class)
				.getAccessTemplates(userId, getOrgId()), "user", requestContext, con);
	}

	/**
	 * The list entries of the templates by template id, each with the role flag set. The templates
	 * of the role lists hold only their ids, so each is loaded first. The
	 * role lists need the right to list templates.
	 */
	private final Map<String, Object> toRoleEntries(List<WorkflowTemplate> templates, String roleFlag, RequestContext requestContext, Connection con) throws SQLException, ServiceException, RestException
	{
		assertDataRight("welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateList");
		final Map<String, Object> entries = new LinkedHashMap<>();
		for (WorkflowTemplate template : templates)
		{
			final Map<String, Object> entry = templateToMap(getTemplate(template.getId()), true, requestContext, con);
			entry.put(roleFlag, Boolean.TRUE);
			entries.put(String.valueOf(template.getId()), entry);
		}
		return entries;
	}

	/**
	 * Adds the entries to the result; a template the result already holds keeps its entry and
	 * gains the role flags of the new one.
	 */
	@SuppressWarnings("unchecked")
	private static void mergeRoleFlags(Map<String, Object> result, Map<String, Object> entries)
	{
		for (Map.Entry<String, Object> entry : entries.entrySet())
		{
			final Object present = result.get(entry.getKey());
			if (present instanceof Map && entry.getValue() instanceof Map)
			{
				for (Map.Entry<String, Object> value : ((Map<String, Object>) entry.getValue()).entrySet())
				{
					if (Boolean.TRUE.equals(value.getValue()) && ROLE_FLAGS.contains(value.getKey()))
					{
						((Map<String, Object>) present).put(value.getKey(), Boolean.TRUE);
					}
				}
			}
			else
			{
				result.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Get template details by template id(s).
	 */
	private final Map<String, Object> getTemplatesByIds(Long[] templateIds, RequestContext requestContext, Connection con) throws SQLException, ServiceException, RestException
	{
		if (templateIds == null || templateIds.length < 1)
			return Collections.emptyMap();

		// Template details
		if (templateIds.length == 1)
		{
			requireRightFor(templateIds[0], "welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateDetails");
			final WorkflowTemplate template = getTemplate(templateIds[0]);
			// A single id returns the template map itself, while several ids return maps keyed by
			// the id string.
			return templateToMap(template, false, requestContext, con);
		}

		// GET templates by template ids
		final Map<String, Object> idMap = new HashMap<>();
		for (Long templateId : templateIds)
		{
			// Rights are checked per id, so one template without the right fails the whole
			// request.
			requireRightFor(templateId, "welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateDetails");
			final WorkflowTemplate template = getTemplate(templateId);
			idMap.put(String.valueOf(templateId), templateToMap(template, true, requestContext, con));
		}
		return idMap;
	}

	/**
	 * Delete workflow templates.
	 */
	private final void deleteTemplates(Long[] templateIds, RequestContext requestContext, Connection con) throws ServiceException, SQLException, RestException
	{
		if (templateIds == null)
			return;
		
		Long orgId = getOrgId();
		Long userId = getSessionUserId();
		for (Long templateId : templateIds)
		{
			// Rights are checked per template inside the loop, so a refused id stops deletion at
			// that point and the cache below is not cleared.
			requireRightFor(templateId, "welroren.secsignid.rest.signatureportal.v1.SPTemplate.deleteWorkflowTemplate");
			DaoFactory.getDao(WorkflowTemplateMapper.class).setDeleted(templateId, userId, orgId, con);
		}
		// Clear template cache
		ServiceLocator.getInstance().getService(WorkflowTemplateService.class).clearTemplateCache();
	}

	/**
	 * Get list of all templates of the organisation.
	 */
	private final Map<String, Object> listTemplates(RequestContext requestContext, Connection con) throws SQLException, ServiceException, RestException
	{
		assertDataRight("welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateList");

		final Map<String, Object> result = new HashMap<String, Object>();

		final WorkflowTemplate template = new WorkflowTemplate();
		Long orgId = getOrgId();
		template.setOrgId(orgId);
		template.setActive(false);

		// ===> Get templates of all users by orgId
		for (WorkflowTemplate template2 : DaoFactory.getDao(WorkflowTemplateMapper.class).findMatching(template, con))
		{
			result.put(String.valueOf(template2.getId()), templateToMap(template2, true, requestContext, con));
		}

		return result;
	}

	/**
	 * Get list of all templates (by context).
	 */
	private final Map<String, Object> getTemplatesByContext(String contextName, RequestContext requestContext, Connection con) throws SQLException, ServiceException, RestException
	{
		assertDataRight("welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateList");

		final Map<String, Object> result = new LinkedHashMap<>();

		final WorkflowTemplate template = new WorkflowTemplate();
		Long orgId = getOrgId();
		template.setOrgId(orgId);
		template.setOrderBy("wrkflContextIndex ASC");
		template.setActive(false);
		
		// Without a context name, all templates with a context id are listed. A named context must
		// resolve or the request gets a 404.
		if (StringUtil.isNullOrEmpty(contextName))
		{
			template.setFilterAttributes(new String[]{"WorkflowContextId"});
		}
		else
		{
			final WorkflowContext context = resolveContext(contextName, requestContext, con);
			if (context == null)
				throw new RestException("Could not find a context with name '" + contextName + "'.", 404, contextName);
			template.setWorkflowContextId(context.getId());
		}
		
		for (WorkflowTemplate template2 : DaoFactory.getDao(WorkflowTemplateMapper.class).findMatching(template, con))
		{
			result.put(String.valueOf(template2.getId()), BaseDao.toMap(template2));
		}

		return result;
	}

	/**
	 * Get templates by search-filter template name.
	 */
	private final Map<String, Object> searchTemplatesByName(String searchString, RequestContext requestContext, Connection con) throws RestException, SQLException, ServiceException
	{
		assertDataRight("welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateList");
		
		final WorkflowTemplate workflow = new WorkflowTemplate();
		workflow.setOrgId(getOrgId());

		try
		{
			workflow.addSelectAttribute("WorkflowTemplate");
			workflow.addOrderByColumn("shortName", 23);
			// A null search string throws here and is turned into a server error by the catch
			// below. The term is lowercased and wrapped in '%' on both sides, so "Contract"
			// becomes "%contract%".
			String lowerCaseSearchTerm = searchString.toLowerCase();
			workflow.addCondition("shortName", 5, '%' + lowerCaseSearchTerm + '%');
		}
		catch (Exception e)
		{
			throw serverErrorWithCause("Cannot search for workflow templates in database table Workflow for pattern '" + searchString + "'", e);
		}

		final Map<String, Object> result = new HashMap<>();
		for (WorkflowTemplate wf : DaoFactory.getDao(WorkflowTemplateMapper.class).findMatching(workflow, con))
		{
			result.put(String.valueOf(wf.getId()), templateToMap(wf, true, requestContext, con));
		}
		return result;
	}
	
	private final Map<String, Object> createTemplate(RequestContext requestContext, Connection con) throws RestException, SQLException, ServiceException, MaxLengthException, ConcurrencyException 
	{
		assertDataRight("welroren.secsignid.rest.signatureportal.v1.SPTemplate.createWorkflowTemplate");
		
		final WorkflowTemplate template = buildTemplate(false, requestContext, con);
		
		if (StringUtil.isNullOrEmpty(template.getShortName()))
			throw new RestException("Cannot save template. No template name specified.", 400);
		
		Logger.logInfo("Creating a workflow template with short name '" + template.getShortName() + "'.");
		
		final WorkflowConf conf = loadWorkflowConf(getOrgId(), requestContext, con);

		// check if there are other workflows with same short name, if workflow names are unique
		if (conf != null && Boolean.TRUE.equals(conf.getUniqueWorkflowNames()))
		{
			final List<WorkflowTemplate> templates = DaoFactory.getDao(WorkflowTemplateMapper.class).
					findByName(template.getShortName(), getOrgId(), con);

			if (!templates.isEmpty())
				throw new RestException("There already exists at least one workflow with the name '" + template.getShortName() + "'. " +
						"But workflow names must be unique according to the workflow configuration.", 400);
		}
		
		String inbox = getRequestParam("mailinboxaddress");
		// An inbox is stored only when an address is given and the current user has mailbox
		// enabled.
		if (StringUtil.hasText(inbox) && requestContext.getCurrentUser().isMailboxEnabled())
		{
			Long emailInboxId = saveEmailInbox(inbox, requestContext, con);
			template.setEmailInboxId(emailInboxId);
		}
		
		try
		{
			DaoFactory.getDao(WorkflowTemplateMapper.class).save(template, con);
		}
		catch (DatabaseException | ServiceException | SQLException e)
		{
			throw serverErrorWithCause("Cannot save new workflow template", e);
		}
		
		// Relations are saved after the template itself because they need its generated id.
		saveTemplateRelations(template.getId(), false, requestContext, con);
		
		// Steps are read back after saveTemplateRelations so their generated ids are available for
		// matching signer positions.
		List<WorkflowStep> createdSteps = DaoFactory.getDao(WorkflowStepDao.class).getStepsByTemplateId(template.getId(), con);
		// map params createdAutoSigPosForTemplate with roles and signers to created steps
		attachSignerPositions(template, createdSteps, requestContext, con);

		// The cache is cleared so the new template is visible to later reads.
		ServiceLocator.getInstance().getService(WorkflowTemplateService.class).clearTemplateCache();

		return BaseDao.toMap(template);
	}


	private final void updateTemplateDocuments(Long templateId, List<Long> docIds, boolean deleteExisting, RequestContext requestContext, Connection con) throws RestException, ServiceException, SQLException
	{
		Objects.requireNonNull(templateId, "Cannot update template document ids. Workflow template id is null.");
		requireRightFor(templateId, "welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate");
		Logger.logSevere("Update workflow template documents for workflow " +templateId);
		WorkflDocTmpltMapper workflDocTmpltDao = new WorkflDocTmpltMapper(requestContext, getRequestContext());
		// On update, every document of this template first has the selected workflowTemplateId
		// column written from an otherwise empty object, before the given ids are linked again
		// below. An empty docIds list therefore leaves none linked.
		if (deleteExisting)
		{
			WorkflDocTmplt criteria = new WorkflDocTmplt();
			criteria.setWorkflowTemplateId(templateId);
		    
		    WorkflDocTmplt values = new WorkflDocTmplt();
		    values.setSelectedAttributes(new String[] {"workflowTemplateId"});
		    
		    try
			{
				workflDocTmpltDao.update(values, criteria, con);
			}
		    catch (DatabaseException cf)
			{
				throw serverErrorWithCause("Cannot detach existing workflow template documents for workflow with id '" + templateId + "'", cf);
			}
		}

		// This return comes after the detach step, so an update with no docids still clears the
		// existing documents.
		if (CollectionUtils.isEmpty(docIds))
		{
			Logger.logSevere("No workflow template documents given to be assigned to workflow " +templateId);
			return;
		}
		
		Logger.logSevere("Update workflow template documents " + docIds + " and assign to workflow " +templateId);
		
		// The position in docIds becomes workflowDocIndex, so [42, 7] gives document 42 index 0
		// and document 7 index 1.
		int index = 0;
		for (Long docId : docIds)
		{
			WorkflDocTmplt values = new WorkflDocTmplt();
			values.setWorkflowTemplateId(templateId);
			values.setWorkflowDocIndex(index);
			
		    WorkflDocTmplt criteria = new WorkflDocTmplt();
		    criteria.setId(docId);
		    long updated;
			try
			{
				 updated = workflDocTmpltDao.update(values, criteria, con);
			}
			catch (DatabaseException cf)
			{
				throw serverErrorWithCause("Cannot update workflow tenplate document with id '" + docId + "'.", cf);
			}
		    // Each document id must update exactly one row: zero rows gives item-not-found and
		    // more than one gives a server error, which stops the remaining ids.
		    if (updated == 0L)
		    {
		    	throw itemNotFound("WorkflDocTmplt", (Object) docId);
		    }
		    else if (updated != 1L)
		    {
		    	throw serverError("Updates " + updated + " workflow tenplate documents with ID '" + docId + "'. Must have been exactly 1!");
		    }

		    index++;
		}
	}
	
	
	private final Map<String, Object> updateTemplate(Long templateId, RequestContext requestContext, Connection con) throws RestException, SQLException, ServiceException, MaxLengthException, ConcurrencyException
	{
		if (templateId == null)
			throw new RestException("Cannot update workflow template. Workflow template ID is null.", 400);
		
		// The right is checked before the old template is loaded or the request is parsed.
		requireRightFor(templateId, "welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate");

		final WorkflowTemplate oldTemplate = DaoFactory.getDao(WorkflowTemplateMapper.class).getById(templateId, con);

		final WorkflowTemplate template = 
				buildTemplate(true, requestContext, con);
		
		final WorkflowTemplate criteria = new WorkflowTemplate();
		criteria.setId(templateId);
		
		String inbox = getRequestParam("mailinboxaddress");
		if (StringUtil.hasText(inbox) && requestContext.getCurrentUser().isMailboxEnabled())
		{
			Long emailInboxId = saveEmailInbox(inbox, requestContext, con);
			template.setEmailInboxId(emailInboxId);
		}
		else
		{
			template.setNullAttributes("emailInboxId");
		}
		
		try
		{
			DaoFactory.getDao(WorkflowTemplateMapper.class).updateMatching(template, criteria, con);
		}
		catch (DatabaseException | ServiceException | SQLException e )
		{
			throw serverErrorWithCause("Cannot update workflow or workflow template", e);
		}
		saveTemplateRelations(templateId, true, requestContext, con);
		// Clear template cache
		ServiceLocator.getInstance().getService(WorkflowTemplateService.class).clearTemplateCache();
		return BaseDao.toMap(DaoFactory.getDao(WorkflowTemplateMapper.class).getById(templateId, con));
	}

	
	private final void updateTemplateOrder(List<Long> templateIds, RequestContext requestContext, Connection con) throws RestException, ServiceException, SQLException
	{
		assertDataRight("welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate");
		Logger.logSevere("Update signature portal template order.");
		
		if (CollectionUtils.isNotEmpty(templateIds))
		{
			int index = 0;
			WorkflowTemplateMapper dao = DaoFactory.getDao(WorkflowTemplateMapper.class);
			for (Long tid : templateIds)
			{
				// Each id needs its own update right in addition to the general right checked
				// above, and an empty list changes nothing.
				requireRightFor(tid, "welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate");
				WorkflowTemplate critArgs = new WorkflowTemplate();
				critArgs.setId(tid);

				WorkflowTemplate vals = new WorkflowTemplate();
				// The list position becomes the index in the context lists (wrkflContextIndex), so
				// [5, 9, 3] gives templates 5, 9 and 3 the orders 0, 1 and 2.
				vals.setWrkflContextIndex(Long.valueOf(index++));

				try
				{
					dao.updateMatching(vals, critArgs, con);
				}
				catch (DatabaseException cf)
				{
					throw serverErrorWithCause("Cannot update workflow dtemplate order", cf);
				}
			}
		}
	}
	
	private final void saveTemplateRelations(Long newTemplateId, boolean update, RequestContext requestContext, Connection con) throws ServiceException, SQLException, RestException, MaxLengthException
	{
		// docids
		final Map<String, Object> parameters = getParameters();
		List<Long> docIds = MapUtils.getLongList(parameters, "docids");
		updateTemplateDocuments(newTemplateId, docIds, update, requestContext, con);
			
		// set access for editors and accessors
		List<Map<String, String>> accessors = new ArrayList<Map<String, String>>();
		List<String> editorUserNames = getStringList("templateeditors_users");
		List<String> editorGroupNames = getStringList("templateeditors_groups");
		List<Map> editors = MapUtils.getList(parameters, "templateeditors");
		
		if (CollectionUtils.isNotEmpty(editorUserNames))
		{
			for (String userName : editorUserNames)
			{
				Map<String, String> userMap = new HashMap<String, String>();
				userMap.put("name", userName);
				userMap.put("user_type", "user");
				accessors.add(userMap);
			}
		}
		if (CollectionUtils.isNotEmpty(editorGroupNames))
		{
			for (String groupName : editorGroupNames)
			{
				Map<String, String> userMap = new HashMap<String, String>();
				userMap.put("name", groupName);
				userMap.put("user_type", "group");
				accessors.add(userMap);
			}
		}
		if (CollectionUtils.isNotEmpty(editors))
		{
			for (Map editorMap : editors)
			{
				if (editorMap.get("name") != null && editorMap.get("user_type") != null)
				{
					Map<String, String> userMap = new HashMap<String, String>();
					userMap.put("name", (String) editorMap.get("name"));
					userMap.put("user_type", (String) editorMap.get("user_type"));
					accessors.add(userMap);
				}
				else
				{
					// One entry without name or user_type fails the whole request with 400, after
					// documents have already been updated above.
					throw new RestException("The template editor " + editorMap + " has not specified a name or a type.", 400);
				}
			}
		}
		saveTemplateEditors(newTemplateId, accessors, update, requestContext, con);
		
		// The list named editables collects the templateusers parameters in the same order and
		// goes to saveTemplateAccessors.
		List<Map<String, String>> editables = new ArrayList<Map<String, String>>();
		List<String> accessorUserNames = getStringList("templateusers_users");
		List<String> accessorGroupNames = getStringList("templateusers_groups");
		List<Map> userstructs = MapUtils.getList(parameters, "templateusers");

		if (CollectionUtils.isNotEmpty(accessorUserNames))
		{
			for (String userName : accessorUserNames)
			{
				Map<String, String> userMap = new HashMap<String, String>();
				userMap.put("name", userName);
				userMap.put("user_type", "user");
				editables.add(userMap);
			}
		}
		if (CollectionUtils.isNotEmpty(accessorGroupNames))
		{
			for (String groupName : accessorGroupNames)
			{
				Map<String, String> groupMap = new HashMap<String, String>();
				groupMap.put("name", groupName);
				groupMap.put("user_type", "group");
				editables.add(groupMap);
			}
		}
		if (CollectionUtils.isNotEmpty(userstructs))
		{
			for (Map userstruct : userstructs)
			{
				if (userstruct.get("name") != null && userstruct.get("user_type") != null)
				{
					Map<String, String> userMap = new HashMap<String, String>();
					userMap.put("name", (String) userstruct.get("name"));
					userMap.put("user_type", (String) userstruct.get("user_type"));
					editables.add(userMap);
				}
				else
				{
					throw new RestException("The template user " + userstruct + " has not specified a name or a type.", 400);
				}
			}
		}
		saveTemplateAccessors(newTemplateId, editables, update, requestContext, con);

		// set managers and observers
		List<Map> portfoliomanagers = MapUtils.getList(parameters, "portfoliomanagers");
		saveTemplateManagers(newTemplateId, extractPortfolioUsers(portfoliomanagers), update, requestContext, con);
		
		// portfolioobservers
		List<Map> portfolioobservers = MapUtils.getList(parameters, "portfolioobservers");
		saveWorkflowObservers(newTemplateId, extractPortfolioUsers(portfolioobservers), update, requestContext, con);
		
		// closures
		saveWorkflowClosures(newTemplateId, MapUtils.getList(getParameters(), "closures"), update, requestContext, con);
		
		// forms + fields
		List<Map> forms = MapUtils.getList(parameters, "forms");
		saveFormsAndFields(forms, parameters, requestContext, con);
		
		// steps
		List<Map> steps = MapUtils.getList(parameters, "steps");
		// The saved steps are keyed by their request maps so the automatic signature positions can
		// refer to them. On create, positions are attached later from the steps read back in
		// createTemplate.
		final Map<Map<String, Object>, WorkflowStep> savedSteps = saveTemplateSteps(newTemplateId, steps, forms, parameters, update, false, requestContext, con);
		if (update)
        {
        	// automatic signature positions
            saveAutoSigPositions(newTemplateId, parameters, savedSteps, requestContext, con);
        }
            
        // permalink
        Map<String, Object> permalinkMap = MapUtils.getValue(parameters, "permalinkconf");
        GroupTO permalinkGroup = toPermalinkConfig(permalinkMap);
        
        WorkflowTemplate template = getTemplate(newTemplateId);
        ServiceLocator.getInstance().getService(PermalinkService.class).savePermalink(template.getPermalinkConfId(), permalinkGroup);

        // This check runs after savePermalink, so the permalink service has already received the
        // configuration when the missing-manager exception is thrown.
        if (StringUtil.hasText(permalinkGroup.getGroupName())
        && CollectionUtils.isEmpty(portfoliomanagers))
        {
        	// require at least one manager for permalinks
        	throw new RestException("Permalink templates require at least one workflow manager");
        }    
	}

	/**
	 * The template as the request describes it: its attributes from the parameters of the same
	 * names in any case (e.g. "shortname", "note", "signersareordered", "allowdelegation",
	 * "workflowcontextid"). A new template starts from the defaults of a new template of the
	 * session's user in the org and is an internal, reusable one; an update holds only the values
	 * to change. The org, creator, creation, deletion and inbox of a template are not taken from
	 * the request. With a permalink ("permalinkconf" with "permalinkname") the template refers to
	 * its permalink configuration, created here when the request names none; with an empty
	 * permalink name it refers to none (0).
	 */
	private final WorkflowTemplate buildTemplate(boolean update, RequestContext requestContext, Connection con) throws RestException, SQLException, ServiceException
	{
		final Map<String, Object> parameters = getParameters();
		final WorkflowTemplate template = update ? new WorkflowTemplate()
				: WorkflowTemplateMapper.createTemplate(getSessionUserId(), getOrgId());
		try
		{
			BaseDao.parseBo(parameters, template);
		}
		catch (ConfigParseException e)
		{
			throw new RestException("Cannot read the workflow template of the request: " + e.getMessage(), 400, e);
		}

		template.setId((Long) null);
		template.setEmailInboxId(null);
		template.setBatchId(null);
		if (update)
		{
			template.setOrgId(null);
			template.setCreatorId(null);
			template.setRefId(null);
			template.setCreatedDate(null);
			template.setDeleted(null);
			template.setModifiedDate(new Date());
		}
		else
		{
			final Long userId = getSessionUserId();
			template.setOrgId(getOrgId());
			template.setCreatorId(userId);
			template.setRefId(userId);
			if (template.getOwnerId() == null)
				template.setOwnerId(userId);
			template.setCreatedDate(new Date());
			template.setModifiedDate(null);
			template.setDeleted(false);
			template.setRunningTemplate(false);
			// The template lists only show internal templates that are not one-time templates,
			// and the organisation lists only those not marked active.
			if (template.getInternalTemplate() == null)
				template.setInternalTemplate(true);
			if (template.getOneTimeTemplate() == null)
				template.setOneTimeTemplate(false);
			if (template.getActive() == null)
				template.setActive(false);
		}

		// permalink
		template.setPermalinkConfId(update ? null : Long.valueOf(0L));
		final Map<String, Object> permalinkMap = MapUtils.getValue(parameters, "permalinkconf");
		if (permalinkMap != null)
		{
			final GroupTO permalinkGroup = toPermalinkConfig(permalinkMap);
			if (StringUtil.hasText(permalinkGroup.getGroupName()))
			{
				// A new permalink gets its configuration now, so that the template can refer to it.
				if (permalinkGroup.getGroupId() == null)
					ServiceLocator.getInstance().getService(PermalinkService.class).savePermalinkConfig(permalinkGroup);
				template.setPermalinkConfId(permalinkGroup.getGroupId());
			}
			else
			{
				template.setPermalinkConfId(Long.valueOf(0L));
			}
		}
		return template;
	}

	/**
	 * Saves the forms posted with the template ("forms", each with its "formcomponents"): a form
	 * without "formid" is created as form of the org (its new id is put into the posted form, so
	 * the steps refer to it), and the components a stored form does not have yet are added to it.
	 */
	@SuppressWarnings("unchecked")
	private final void saveFormsAndFields(List<Map> forms, Map<String, Object> parameters, RequestContext requestContext, Connection con) throws RestException, SQLException, ServiceException
	{
		if (CollectionUtils.isEmpty(forms))
			return;

		final FormService formService = ServiceLocator.getInstance().getService(FormService.class);
		final List<Map<String, Object>> postedForms = new ArrayList<>();
		try
		{
			for (Map form : forms)
			{
				final Map<String, Object> postedForm = (Map<String, Object>) form;
				if (postedForm.get("formid") == null && CollectionUtils.isNotEmpty(MapUtils.getList(postedForm, "formcomponents")))
				{
					final Form newForm = formService.createForm(postedForm, getOrgId());
					postedForm.put("formid", newForm.getId());
					continue;
				}
				postedForms.add(postedForm);
			}
			formService.updatePostedForms(postedForms);
		}
		catch (DatabaseException | DaoException e)
		{
			throw serverErrorWithCause("Cannot save the forms of the workflow template", e);
		}
	}

	/**
	 * Saves the steps of the template in their order ("workflowindex" 0, 1, ...): each with its
	 * action ("wflactiontypeid", "wrkflsigapprovalid", "wrkflstepaccessid"), "placeholder" flag,
	 * "signers" (keyed by the WorkflStepSigner attribute names, person fields also with "signer"
	 * prefix) and the form fields it fills ("forms", see FormWorkflowService). On update a step
	 * named by its "workflowstepid" keeps its row and gets its action, signers and form fields
	 * anew; the other steps of the template are deleted.
	 *
	 * @param forms the forms posted with the template (see saveFormsAndFields)
	 * @param updateForms whether the filled form values ("filledforms") are also stored in the
	 *            form instances; they are always written into the template documents
	 * @return the saved steps by their request maps
	 */
	@SuppressWarnings("unchecked")
	private final Map<Map<String, Object>, WorkflowStep> saveTemplateSteps(Long templateId, List<Map> steps, List<Map> forms, Map<String, Object> parameters,
			boolean update, boolean updateForms, RequestContext requestContext, Connection con) throws RestException, SQLException, ServiceException
	{
		final Map<Map<String, Object>, WorkflowStep> savedSteps = new IdentityHashMap<>();
		final WorkflowStepDao stepDao = DaoFactory.getDaoWithContext(WorkflowStepDao.class, requestContext);
		final WorkflowActionMapper actionDao = DaoFactory.getDaoWithContext(WorkflowActionMapper.class, requestContext);
		final WorkflStepSignerDao signerDao = DaoFactory.getDaoWithContext(WorkflStepSignerDao.class, requestContext);
		final FormWorkflowStepDao formStepDao = DaoFactory.getDaoWithContext(FormWorkflowStepDao.class, requestContext);

		final Map<Long, WorkflowStep> oldSteps = new HashMap<>();
		if (update)
		{
			for (WorkflowStep oldStep : stepDao.getStepsByTemplateId(templateId, con))
				oldSteps.put(oldStep.getId(), oldStep);
		}

		final List<Map<String, Object>> stepMaps = new ArrayList<>();
		if (steps != null)
		{
			for (Map step : steps)
				stepMaps.add((Map<String, Object>) step);
		}

		// Steps of the template the request no longer names are deleted with their dependents.
		final Set<Long> keptStepIds = new HashSet<>();
		for (Map<String, Object> stepMap : stepMaps)
		{
			final Long stepId = MapUtils.getLong(stepMap, "workflowstepid");
			if (stepId != null && oldSteps.containsKey(stepId))
				keptStepIds.add(stepId);
		}
		for (Long oldStepId : oldSteps.keySet())
		{
			if (!keptStepIds.contains(oldStepId))
				stepDao.deleteById(oldStepId, con);
		}

		final FormWorkflowService formWorkflowService = ServiceLocator.getInstance().getService(FormWorkflowService.class);
		final List<Map<String, Object>> allFormData = new ArrayList<>();
		if (forms != null)
		{
			for (Map form : forms)
				allFormData.add((Map<String, Object>) form);
		}
		Map<String, Object> filledForms = MapUtils.getValue(parameters, "filledforms");
		if (filledForms == null)
			filledForms = MapUtils.getValue(parameters, "filledForms");

		long index = 0;
		for (Map<String, Object> stepMap : stepMaps)
		{
			final Long stepId = MapUtils.getLong(stepMap, "workflowstepid");
			final WorkflowStep oldStep = stepId != null ? oldSteps.get(stepId) : null;

			final WorkflowStep step = new WorkflowStep();
			step.setTemplateId(templateId);
			step.setTemplateStep(true);
			step.setWorkflowIndex(Long.valueOf(index++));
			step.setPlaceholder(Boolean.valueOf(MapUtils.getBoolean(stepMap, "placeholder")));
			step.setWorkflowActionId(createStepAction(stepMap, actionDao, con));
			try
			{
				if (oldStep != null)
				{
					step.setId(oldStep.getId());
					final WorkflowStep criteria = new WorkflowStep();
					criteria.setId(oldStep.getId());
					stepDao.updateMatching(step, criteria, con);

					// The old action goes unless started portfolios still use it.
					actionDao.deleteIfUnused(oldStep.getWorkflowActionId(), con);

					final WorkflStepSigner oldSigners = new WorkflStepSigner();
					oldSigners.setWorkflowStepId(oldStep.getId());
					signerDao.deleteMatching(oldSigners, con);

					final FormWorkflowStep oldFormFields = new FormWorkflowStep();
					oldFormFields.setWorkflowStepId(oldStep.getId());
					formStepDao.deleteMatching(oldFormFields, con);
				}
				else
				{
					stepDao.insert(step, con);
				}

				// The action belongs to the step, so it is deleted with it.
				final WorkflowAction actionValues = new WorkflowAction();
				actionValues.setWorkflowStepId(step.getId());
				final WorkflowAction actionCriteria = new WorkflowAction();
				actionCriteria.setId(step.getWorkflowActionId());
				actionDao.updateMatching(actionValues, actionCriteria, con);

				final List<Map<String, Object>> signers = MapUtils.getList(stepMap, "signers");
				if (signers != null)
				{
					for (Map<String, Object> entry : signers)
					{
						final Map<String, Object> signerData = toSignerData(entry);
						final WorkflStepSigner signer = BaseDao.parseBo(signerData, new WorkflStepSigner());
						WorkflStepSignerDao.fillSignerFromMap(signerData, signer);
						signer.setId((Long) null);
						signer.setWorkflowStepId(step.getId());
						signerDao.insert(signer, con);
					}
				}
			}
			catch (ConfigParseException e)
			{
				throw new RestException("Cannot read a signer of step " + index + " of the workflow template: " + e.getMessage(), 400, e);
			}
			catch (DatabaseException e)
			{
				throw serverErrorWithCause("Cannot save step " + index + " of workflow template " + templateId, e);
			}

			// form fields of the step
			try
			{
				formWorkflowService.processTemplateStepForms(step, stepMap, null, allFormData, filledForms, true, true, updateForms, update,
						CurrentUser.getUserName(), Collections.emptyMap(), getRequest());
			}
			catch (DaoException e)
			{
				throw serverErrorWithCause("Cannot save the form fields of step " + index + " of workflow template " + templateId, e);
			}

			savedSteps.put(stepMap, step);
		}
		return savedSteps;
	}

	/** The signer data of a "signers" entry: the entry itself, or the one map it holds under a key. */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> toSignerData(Map<String, Object> entry)
	{
		if (entry.size() == 1)
		{
			final Object nested = entry.values().iterator().next();
			if (nested instanceof Map)
				return (Map<String, Object>) nested;
		}
		return entry;
	}

	/** Creates the action of a template step from its action type, signature approval and access protection. */
	private final Long createStepAction(Map<String, Object> step, WorkflowActionMapper actionDao, Connection con) throws RestException, SQLException, ServiceException
	{
		final Long actionTypeId = MapUtils.getLong(step, "wflactiontypeid");
		final Long sigApprovalId = MapUtils.getLong(step, "wrkflsigapprovalid");
		final Long accessTypeId = MapUtils.getLong(step, "wrkflstepaccessid");
		if (actionTypeId == null || sigApprovalId == null)
			throw new RestException("The workflow action type id or the sig approval type id is null.", 400);
		if (accessTypeId == null)
			throw new RestException("The workflow access protection type id is null.", 400);
		try
		{
			return actionDao.createAction(Collections.singletonList(accessTypeId), Collections.singletonList(actionTypeId),
					Collections.singletonList(sigApprovalId), con);
		}
		catch (DatabaseException e)
		{
			throw serverErrorWithCause("Cannot create the action of a workflow template step", e);
		}
	}

	/**
	 * Saves the automatic signature positions of the updated template: a saved step whose request
	 * map holds "autosigpos" (or "autosigpositions") gets these positions instead of its present
	 * ones, each keyed by the AutoSigPos attribute names (see buildAutoSigPos); the positions of a
	 * step whose map holds neither stay as they are.
	 */
	private final void saveAutoSigPositions(Long templateId, Map<String, Object> parameters, Map<Map<String, Object>, WorkflowStep> savedSteps,
			RequestContext requestContext, Connection con) throws RestException, ServiceException, SQLException
	{
		final AutoSigPosMapper dao = DaoFactory.getDaoWithContext(AutoSigPosMapper.class, requestContext);
		for (Map.Entry<Map<String, Object>, WorkflowStep> savedStep : savedSteps.entrySet())
		{
			final Map<String, Object> stepMap = savedStep.getKey();
			final WorkflowStep step = savedStep.getValue();
			if (!stepMap.containsKey("autosigpos") && !stepMap.containsKey("autosigpositions"))
				continue;

			final AutoSigPos present = new AutoSigPos();
			present.setTemplateId(templateId);
			present.setWorkflowStepId(step.getId());
			dao.deleteMatching(present, con);

			final List<Map<String, Object>> positions = MapUtils.getList(stepMap, "autosigpos", "autosigpositions");
			if (positions == null)
				continue;
			for (Map<String, Object> position : positions)
			{
				// Each position is stored anew for the step.
				position.remove("autosigposid");
				buildAutoSigPos(templateId, position, step.getId(), requestContext, con);
			}
		}
	}

	private final GroupTO toPermalinkConfig(Map<String, Object> permalinkMap)
	{
		if (permalinkMap == null)
			permalinkMap = Collections.emptyMap();
		final Long permalinkConfId = MapUtils.getLong(permalinkMap, "permalinkconfid");
		final String permalinkName = MapUtils.getValue(permalinkMap, "permalinkname");
	    List<Map<String, Object>> permalinkConfItems = MapUtils.getList(permalinkMap, "permalinkconfitemlist");
	    if (permalinkConfItems == null)
	    	permalinkConfItems = Collections.emptyList();
	    
	    final List<UserEntryTO> allConfItems = permalinkConfItems.stream()
	    		.map((map) -> 
	    		{
	    			final String alias = MapUtils.getValue(map, "alias");
	    			final Long index = MapUtils.getLong(map, "index");
	    			final String name = MapUtils.getValue(map, "name");
	    			final Boolean mandatory = MapUtils.getBoolean(map, "mandatory");
	    			
	    			UserEntryTO entry = new UserEntryTO();
	    			// Item fields are carried in UserEntryTO as follows: alias goes to email,
	    			// index goes to userId and mandatory goes to active.
	    			entry.setEmail(alias);
	    			entry.setUserId(index);
	    			entry.setName(name);
	    			entry.setActive(mandatory);
	    			return entry;
	    		})
	    		.collect(Collectors.toList());
		
		final GroupTO permalinkGroup = new GroupTO();
		permalinkGroup.setGroupId(permalinkConfId);
		permalinkGroup.setGroupName(permalinkName);
		permalinkGroup.setMembers(allConfItems);
		
		return permalinkGroup;
	}

	private final Long saveEmailInbox(String inbox, RequestContext requestContext, Connection con) throws RestException
	{
		EmailInbox emailInbox = new EmailInbox();
		EmailInboxDao inboxDao = new EmailInboxDao(requestContext, getRequestContext());
		emailInbox.setEmailAddress(inbox);

		try
		{
			long count = inboxDao.count(emailInbox, con);
			// A new inbox row is saved only when no inbox with this address is counted; else the
			// present one is loaded.
			if (count == 0)
				inboxDao.save(emailInbox, con);
			else
				emailInbox = inboxDao.findByEmailAddress(inbox, con);
		}
		catch (DatabaseException | ServiceException | SQLException e)
		{
			throw serverErrorWithCause("Cannot save new email inbox", e);
		}

		return emailInbox.getId();
	}

	/**
	 * Makes the user and group entries ("name", "user_type") the editors (WorkflAdmin) of the
	 * template; on update they replace the present ones.
	 */
	private final void saveTemplateEditors(Long templateId, List<Map<String, String>> editors, boolean update, RequestContext requestContext, Connection con) throws RestException, ServiceException, SQLException
	{
		WorkflAdminDao dao = DaoFactory.getDaoWithContext(WorkflAdminDao.class, requestContext);
		if (update)
			dao.deleteByTemplateId(templateId, con);

		for (WorkflAdmin editor : createObservers(extractPortfolioUsers(editors), WorkflAdmin::new, requestContext, con))
		{
			editor.setWorkflowTemplateId(templateId);
			try
			{
				dao.insert(editor, con);
			}
			catch (DatabaseException e)
			{
				throw serverErrorWithCause("Cannot save editor of workflow template " + templateId, e);
			}
		}
	}

	/**
	 * Makes the user and group entries ("name", "user_type") the users (WorkflAccess) of the
	 * template; on update they replace the present ones.
	 */
	private final void saveTemplateAccessors(Long templateId, List<Map<String, String>> accessors, boolean update, RequestContext requestContext, Connection con) throws RestException, ServiceException, SQLException
	{
		WorkflAccessDao dao = DaoFactory.getDaoWithContext(WorkflAccessDao.class, requestContext);
		if (update)
			dao.deleteByTemplateId(templateId, con);

		for (WorkflAccess accessor : createObservers(extractPortfolioUsers(accessors), WorkflAccess::new, requestContext, con))
		{
			accessor.setWorkflowTemplateId(templateId);
			try
			{
				dao.insert(accessor, con);
			}
			catch (DatabaseException e)
			{
				throw serverErrorWithCause("Cannot save user of workflow template " + templateId, e);
			}
		}
	}

	/**
	 * Makes the user entries (see extractPortfolioUsers) the managers of the portfolios started from
	 * the template; on update they replace the present ones.
	 */
	private final void saveTemplateManagers(Long templateId, List<Map<String, Object>> managers, boolean update, RequestContext requestContext, Connection con) throws RestException, ServiceException, SQLException
	{
		WorkflowManagerDao dao = DaoFactory.getDaoWithContext(WorkflowManagerDao.class, requestContext);
		if (update)
			dao.deleteByTemplateId(templateId, con);

		for (WorkflowManager manager : createObservers(managers, WorkflowManager::new, requestContext, con))
		{
			manager.setWorkflowTemplateId(templateId);
			try
			{
				dao.insert(manager, con);
			}
			catch (DatabaseException e)
			{
				throw serverErrorWithCause("Cannot save manager of workflow template " + templateId, e);
			}
		}
	}

	/**
	 * Makes the user entries (see extractPortfolioUsers) the observers of the portfolios started
	 * from the template; on update they replace the present ones.
	 */
	private final void saveWorkflowObservers(Long templateId, List<Map<String, Object>> observers, boolean update, RequestContext requestContext, Connection con) throws RestException, ServiceException, SQLException
	{
		WorkflowObserverDao dao = DaoFactory.getDaoWithContext(WorkflowObserverDao.class, requestContext);
		if (update)
			dao.deleteObserversByTemplate(templateId, con);

		for (WorkflowObserver observer : createObservers(observers, WorkflowObserver::new, requestContext, con))
		{
			observer.setWorkflowTemplateId(templateId);
			dao.saveObserver(observer, con);
		}
	}

	/**
	 * Saves the closing mails of the template, each given as a map of the WorkflClosure
	 * attributes; on update they replace the present ones.
	 */
	private final void saveWorkflowClosures(Long templateId, List<Object> closures, boolean update, RequestContext requestContext, Connection con) throws RestException, ServiceException, SQLException
	{
		WorkflowClosureRepository dao = DaoFactory.getDaoWithContext(WorkflowClosureRepository.class, requestContext);
		if (update)
			dao.deleteByTemplateId(templateId, con);

		if (CollectionUtils.isEmpty(closures))
			return;

		for (Object closureEntry : closures)
		{
			WorkflClosure closure = BaseDao.toBo((Map<String, Object>) closureEntry, new WorkflClosure());
			closure.setWorkflowTemplateId(templateId);
			try
			{
				dao.insert(closure, con);
			}
			catch (DatabaseException e)
			{
				throw serverErrorWithCause("Cannot save closure of workflow template " + templateId, e);
			}
		}
	}

	/**
	 * Saves an automatic signature position of the request (keyed by the AutoSigPos attribute
	 * names in any case, e.g. "signerName", "wflactiontypeid", "searchphrase") for the step of the
	 * template.
	 */
	private final void buildAutoSigPos(Long templateId, Map<String, Object> positionMap, Long workflowStepId, RequestContext requestContext, Connection con) throws RestException, ServiceException, SQLException
	{
		AutoSigPos position = BaseDao.toBo(positionMap, new AutoSigPos());
		position.setTemplateId(templateId);
		position.setWorkflowStepId(workflowStepId);
		position.setOrgId(getOrgId());
		try
		{
			DaoFactory.getDaoWithContext(AutoSigPosMapper.class, requestContext).insert(position, con);
		}
		catch (DatabaseException e)
		{
			throw serverErrorWithCause("Cannot save automatic signature position of workflow template " + templateId, e);
		}
	}

	private final void attachSignerPositions(WorkflowTemplate template, List<WorkflowStep> createdSteps,
								RequestContext requestContext, Connection con) throws RestException, ServiceException, SQLException
	{
		List<Long> workflowStepIds = createdSteps.stream().map(BusinessObject::getId).collect(Collectors.toList());

		List<WorkflStepSigner> signers = DaoFactory.getDao(WorkflStepSignerDao.class).listByStepIds(workflowStepIds, con);
		// Collectors.toMap throws IllegalStateException if two created steps share an id.
		Map<Long, WorkflowStep> stepsMap = createdSteps.stream().collect(Collectors.toMap(BusinessObject::getId, Function.identity()));
		Map<WorkflowStep, WflActionOption> sigForWorkflowStepMap = DaoFactory.getDao(WorkflowActionDao.class).mapByStep(createdSteps, con);
		List<Map<String, Object>> signerPositionsFromRequest = MapUtils.getList(getParameters(), "createdAutoSigPosForTemplate");
		if (signerPositionsFromRequest == null)
			return;

		// Every entry of createdAutoSigPosForTemplate must match a signer of the newly created
		// steps.
		for (Map<String, Object> signerPositionMap : signerPositionsFromRequest)
		{
			WorkflStepSigner matchingSigner = findMatchingSigner(signers, stepsMap, sigForWorkflowStepMap, signerPositionMap);
			buildAutoSigPos(template.getId(), signerPositionMap, matchingSigner.getWorkflowStepId(), requestContext, con);
		}
	}

	private final WorkflStepSigner findMatchingSigner(List<WorkflStepSigner> signers, Map<Long, WorkflowStep> stepsMap, Map<WorkflowStep, WflActionOption> sigForWorkflowStepMap, Map<String, Object> signerPositionMap)
	{
		return signers.stream()
				.filter(signer -> {
					WorkflowStep createdStep = stepsMap.get(signer.getWorkflowStepId());
					WflActionOption signOption = sigForWorkflowStepMap.get(createdStep);
					boolean sameSignerName = signer.getSignerName().equals(signerPositionMap.get("signerName"));
					// wflactiontypeid arrives as a String and is parsed here, so a non-numeric
					// value throws NumberFormatException.
					boolean sameActionId = Objects.equals(signOption.getWflActionTypeId(), Long.valueOf((String) signerPositionMap.get("wflactiontypeid")));
					return sameSignerName && sameActionId;
				})
				.findFirst().orElseThrow(() -> new NoSuchElementException("No matching WorkflStepSigner found for signer and ActionOption"));
	}
}
