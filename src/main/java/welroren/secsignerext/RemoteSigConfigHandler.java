/*
 * Serves one organisation's remote-signature configuration as a single REST resource with no path
 * parameters. A read checks the read right, loads the organisation's WorkflowConf, turns it into a
 * map, merges its property map in and adds one phone-number flag. An update checks the update
 * right, applies shadow accounts, saves the two button flags when sent, saves each sent setting
 * from the fixed key list and, for non-external sessions, the phone-number choice. It then calls
 * deleteConfig for the organisation as the last step.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WorkflowConf;

public class RemoteSigConfigHandler extends RestRequest {

	/**
	 * Whitelist for the update loop: only request parameters named here are stored as settings,
	 * and any other parameter is ignored, so a new setting has no effect until its key is added
	 * here.
	 */
	private static final String[] settingKeys = new String[] {
			"anonymize_externaluser",
			"store_remotesigprov_account_externaluser",
			"allow_rem_sig_account_externaluser",
			"signme_shadowaccounts_externaluser",
			"delete_remotesigprov_account_externaluser_inactive",
			"allow_user_changes_by_external_for_account_registration",

	    	"allow_user_changes_by_internal_for_account_registration",
	    	"signme_shadowaccounts_internaluser",
			"allow_rem_sig_account_internaluser",
			"store_remotesigprov_accountdata_in_profile",
			"delete_remotesigprov_account_internaluser_inactive",
			"remotesigprov_account_ident_expiration_warning",
			"remotesigprov_account_ident_expiration_warning_max_count",

			"ident_data_comparison_case_sensitive",
	    	"remotesignature_timeadjust",
	    	"signature_pdfestsigbytelen",
	    	"signature_pdf_jpg_conversion",
	    	"signature_pdf_png_transparency",
	    	"signature_pdf_max_dim_signer_icon",
	    	
	    	"secsigner_signeddocs_must_be_approved",
	    	"secsigner_certificate_expiration_warning",
	    	"secsigner_certificate_expiration_warning_max_count",
	    	"assign_user_secsigner_certificates",

	    	"signme_anonymize_document_names"
			};


	/**
	 * Read and update only; delete is also rejected in handleDelete.
	 */
	private static final Set<Integer> readUpdateMethods = READ_UPDATE_METHODS;

	@Override
	protected Set<Integer> getAllowedMethods() {
		return readUpdateMethods;
	}


	@Override
	protected void handleRequest(RequestContext requestCtx, Connection conn) throws SQLException, ServiceException, RestException {

		// The configuration is addressed as a whole, so any URL path parameter is refused before
		// the permission check runs.
		if(hasUrlParams())
			throw wrongParameterCount();

		result = getConfiguration(requestCtx, conn);
	}


	@Override
	protected void handleUpdate(RequestContext requestCtx, Connection conn) throws SQLException, ServiceException, RestException {

		if(hasUrlParams())
			throw wrongParameterCount();

		updateConfiguration(requestCtx, conn);
	}


	@Override
	protected void handleDelete(RequestContext requestCtx, Connection conn) throws RestException {
		throw methodNotAllowed();
	}


	/* ###############################################################################
	 * Actions
	 * ############################################################################### */

	private final Map<String, Object> getConfiguration(RequestContext requestCtx, Connection conn) throws ServiceException, SQLException, RestException {

		// The right is checked before anything is loaded, so a refused user causes no service
		// call.
		if(!hasDataRight("welroren.secsignid.rest.v1.RemoteSignatureConfiguration.getRemoteSignatureConfiguration"))
			throw new RestException("User '"+CurrentUser.getUserName()+"' is not allowed to get remote signature configuration.", 403);

		final WorkflowConf workflowConf = ServiceLocator.getInstance().getService(WorkflowConfService.class).getConfig(getOrgId());
		final Map<String, Object> config = BaseDao.toMap(workflowConf);
		
		// putAll overwrites keys already produced by toMap, so a property whose name matches a
		// bean attribute wins.
		config.putAll(workflowConf.getPropertyMap());
		
		// Exactly one flag is added, always true, and the other two keys stay absent rather than
		// false; mobile outranks landline, which outranks the catch-all.
		if(workflowConf.isMobilePhoneNr()) {
			config.put("signme_mobilephonenr", Boolean.TRUE);

		} else if(workflowConf.isLandlineNr()) {
			config.put("signme_landlinenr", Boolean.TRUE);

		} else {
			config.put("signme_allphonenr", Boolean.TRUE);
		}
		
		return config;
	}


	private final void updateConfiguration(RequestContext requestCtx, Connection conn) throws RestException, ServiceException, SQLException {
	
		if(!hasDataRight("welroren.secsignid.rest.v1.RemoteSignatureConfiguration.updateRemoteSignatureConfiguration"))
			throw new RestException("User '"+CurrentUser.getUserName()+"' is not allowed to update remote signature configuration.", 403);

		// Runs before any setting is saved, so if it throws, nothing else in this update is
		// stored.
		applyShadowAccounts(requestCtx, conn);
		
		final Long orgId = getOrgId();
		boolean confChanged = false;
		// A fresh WorkflowConf carries only the two button flags; saveConfig runs only if at least
		// one was sent. Boolean.valueOf yields true only for "true" in any case, so "yes" or "1"
		// store false.
		final WorkflowConf workflowConf = new WorkflowConf();
		
		if(hasRequestParam("showextrmsigregbtn")) {
			confChanged = true;
			workflowConf.setShowExternalRmSigRegBtn(Boolean.valueOf(getRequestParam("showextrmsigregbtn")));
		}

		if(hasRequestParam("showrmsigregbtn")) {
			confChanged = true;
			workflowConf.setShowRmSigRegBtn(Boolean.valueOf(getRequestParam("showrmsigregbtn")));
		}
		
		if(confChanged) {
			ServiceLocator.getInstance().getService(WorkflowConfService.class).saveConfig(workflowConf, orgId);
		}
		
		
		// Keys not sent stay unchanged; keys that are sent are stored as their raw string without
		// checking.
		for(final String settingKey : settingKeys) {
			if(hasRequestParam(settingKey))
				ServiceLocator.getInstance().getService(WorkflowConfService.class).saveSetting(settingKey, getRequestParam(settingKey), orgId);
		}
		
		// Boolean.valueOf(null) is false, so an internal update that sends neither phone parameter
		// still writes "signme_allphonenr". With both sent as true, mobile wins.
		if(!ServerSession.isExternalSession(serverSession)) {
			final Boolean mobilePhoneNrAllowed = Boolean.valueOf(getRequestParam("signme_mobilephonenr"));
			final Boolean landlinePhoneNrAllowed = Boolean.valueOf(getRequestParam("signme_landlinenr"));
			final String allowedPhoneNrs;
			
			if(mobilePhoneNrAllowed) {
				allowedPhoneNrs = "signme_mobilephonenr";

			} else if(landlinePhoneNrAllowed) {
				allowedPhoneNrs = "signme_landlinenr";

			} else {
				allowedPhoneNrs = "signme_allphonenr";
			}
			
			ServiceLocator.getInstance().getService(WorkflowConfService.class).saveSetting("signme_phonenr_allowed_shadow_accounts", allowedPhoneNrs, orgId);
		}
		
		// Runs after every save above and only if none of them threw.
		ServiceLocator.getInstance().getService(WorkflowConfService.class).deleteConfig(orgId);
	}

}
