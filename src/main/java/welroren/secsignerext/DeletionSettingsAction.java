/*
 * REST endpoint that reads and writes an organisation's deletion settings, which are split across
 * two stores: workflow config values named by DeletionSettingKeys, and flags plus a deletion type
 * id on the organisation's UserConfig. GET and POST both require two data rights and reject URL
 * parameters. GET returns the merged settings under "deletionSettings" and the type id at the top
 * level of the result. POST saves the workflow keys that are present, then overwrites every
 * UserConfig flag from the request parameters. DELETE is refused.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import welroren.user.bo.UserConfig;
import welroren.workflow.bo.WorkflowConf;

public class DeletionSettingsAction extends RestRequest {

	/**
	 * Saves deletion settings for an organization.
	 */
	private final void saveDeletionSettings() throws RestException, SQLException, ServiceException {
		Map<String, Object> params = getParameters();

		WorkflowConfigService workflowConfigService = ServiceLocator.getInstance().getService(WorkflowConfigService.class);

		// Only workflow keys present in the parameters are saved; absent keys keep their stored
		// value.
		for (String configKey : DeletionSettingKeys.getKeys()) {
			if (params.containsKey(configKey)) {
				String value = params.get(configKey).toString();
				workflowConfigService.saveConfigValue(configKey, value, getOrgId());
				// The log line is written after each save, with the value as sent.
				Logger.logInfo("Updating deletion setting " + configKey + " to " + value + " for org " + getOrgId() + '.');
			}
		}

		UserConfigService userConfigService = ServiceLocator.getInstance().getService(UserConfigService.class);
		// All UserConfig changes are made on this loaded object and written with a single
		// saveConfig call at the end.
		UserConfig userConfig = userConfigService.getUserConfig(getOrgId());

		Long delTypeId = getLongFirst(new String[] { "secsigniddeltypeid" });
		// When no secsigniddeltypeid is sent, type 2 is stored.
		if (delTypeId == null) {
			delTypeId = 2L;
		}

		userConfig.setSecSignIdDelTypeId(delTypeId);
		// Boolean.valueOf turns a missing parameter into false, so unlike the workflow keys every
		// flag that is not sent is cleared. For example, "TRUE" gives true, while "1" or an absent
		// value gives false.
		userConfig.setDelBlckSecSMobDevs(Boolean.valueOf(
			getRequestParam(new String[] { "delblcksecsmobdevs" })));
		userConfig.setDelBlckSecSFidoCrd(Boolean.valueOf(
			getRequestParam(new String[] { "delblcksecsfidocrd" })));
		userConfig.setDelBlckSecSSmartCd(Boolean.valueOf(
			getRequestParam(new String[] { "delblcksecssmartcd" })));
		userConfig.setDelBlckSecSProfile(Boolean.valueOf(
			getRequestParam(new String[] { "delblcksecsprofile" })));
		userConfig.setDelBlckSecSHistory(Boolean.valueOf(
			getRequestParam(new String[] { "delblcksecshistory" })));
		userConfig.setDelBlckSecSRemSigA(Boolean.valueOf(
			getRequestParam(new String[] { "delblcksecsremsiga" })));
		userConfig.setDelBlckSecSWrkflow(Boolean.valueOf(
			getRequestParam(new String[] { "delblcksecswrkflow" })));
		userConfig.setDelBlckSecSSoftkey(Boolean.valueOf(
			getRequestParam(new String[] { "delblcksecssoftkey" })));
		userConfig.setDelBlckSecSCerts(Boolean.valueOf(
			getRequestParam(new String[] { "delblcksecscerts" })));
		userConfig.setDelBlckSecSPlugReg(Boolean.valueOf(
			getRequestParam(new String[] { "delblcksecsplugreg" })));
		userConfig.setDelBlckSecSDisRest(Boolean.valueOf(
			getRequestParam(new String[] { "delblcksecsdisrest" })));
		userConfig.setDelBlckSecSRemUsGr(Boolean.valueOf(
			getRequestParam(new String[] { "delblcksecsremusgr" })));
		userConfig.setDelBlckSecSDelPass(Boolean.valueOf(
			getRequestParam(new String[] { "delblcksecsdelpass" })));
		userConfig.setDelBlckSecSResTOTP(Boolean.valueOf(
			getRequestParam(new String[] { "delblcksecsrestotp" })));

		userConfigService.saveConfig(userConfig, getOrgId());
	}

	/**
	 * Loads deletion settings for an organization.
	 */
	private final void loadDeletionSettings() throws RestException,
			SQLException, ServiceException {
		// Each workflow key is copied as stored, so a key with no value appears with whatever
		// getValue returns for it.
		WorkflowConf wfConf = ServiceLocator.getInstance().getService(WorkflowConfigService.class).getConfig(getOrgId());

		Map<String, Object> deletionSettings = new HashMap();

		for (String configKey : DeletionSettingKeys.getKeys()) {
			deletionSettings.put(configKey, wfConf.getValue(configKey));
		}

		UserConfigService userConfigService = ServiceLocator.getInstance().getService(UserConfigService.class);
		UserConfig userConfig = userConfigService.getUserConfig(getOrgId());

		// The type id goes directly into the result, not into the deletionSettings map.
		result.put("secsigniddeltypeid", userConfig.getSecSignIdDelTypeId());

		// These map keys are the same parameter names that saveDeletionSettings reads, so the
		// loaded values can be posted back unchanged.
		deletionSettings.put("delblcksecsmobdevs",
			userConfig.getDelBlckSecSMobDevs());
		deletionSettings.put("delblcksecsfidocrd",
			userConfig.getDelBlckSecSFidoCrd());
		deletionSettings.put("delblcksecssmartcd",
			userConfig.getDelBlckSecSSmartCd());
		deletionSettings.put("delblcksecsprofile",
			userConfig.getDelBlckSecSProfile());
		deletionSettings.put("delblcksecshistory",
			userConfig.getDelBlckSecSHistory());
		deletionSettings.put("delblcksecsremsiga",
			userConfig.getDelBlckSecSRemSigA());
		deletionSettings.put("delblcksecswrkflow",
			userConfig.getDelBlckSecSWrkflow());
		deletionSettings.put("delblcksecssoftkey",
			userConfig.getDelBlckSecSSoftkey());
		deletionSettings.put("delblcksecscerts",
			userConfig.getDelBlckSecSCerts());
		deletionSettings.put("delblcksecsplugreg",
			userConfig.getDelBlckSecSPlugReg());
		deletionSettings.put("delblcksecsdisrest",
			userConfig.getDelBlckSecSDisRest());
		deletionSettings.put("delblcksecsremusgr",
			userConfig.getDelBlckSecSRemUsGr());
		deletionSettings.put("delblcksecsdelpass",
			userConfig.getDelBlckSecSDelPass());
		deletionSettings.put("delblcksecsrestotp",
			userConfig.getDelBlckSecSResTOTP());

		result.put("deletionSettings", deletionSettings);
	}

	@Override
	protected Set<Integer> getAllowedMethods() {
		return DEFAULT_METHODS;
	}

	@Override
	protected void handleRequest(RequestContext requestContext, Connection connection) throws SQLException, RestException, ServiceException {
		// Both rights are required; if either is missing, the request fails before its parameters
		// are looked at.
		if (!hasDataRight("welroren.secsignid.rest.v1.SecSignId.deleteSecSignId") ||
				!hasDataRight("welroren.secsignid.rest.v1.GenericUserGroup.deleteGenericUserGroup")) {
			throw new ServiceException("Error while processing GET request: 80010030");
		}
		// The settings belong to the session's organisation, so no path segments are accepted.
		if (hasUrlParams()) {
			throw wrongParameterCount();
		}

		loadDeletionSettings();
	}

	@Override
	protected void handleUpdate(RequestContext requestContext, Connection connection) throws RestException, ServiceException, SQLException {
		if (!hasDataRight("welroren.secsignid.rest.v1.SecSignId.deleteSecSignId")
			|| !hasDataRight("welroren.secsignid.rest.v1.GenericUserGroup.deleteGenericUserGroup")) {
			throw new ServiceException("Error while processing POST request: 80010030");
		}
		if (hasUrlParams()) {
			throw wrongParameterCount();
		}

		// POST and GET share the same rights and parameter checks.
		saveDeletionSettings();
	}

	@Override
	protected void handleDelete(RequestContext requestContext, Connection connection) throws RestException {
		// Deleting is never allowed on this endpoint.
		throw methodNotAllowed();
	}

}
