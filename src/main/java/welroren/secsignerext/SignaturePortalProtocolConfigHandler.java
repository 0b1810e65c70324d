/*
 * Serves one organization's workflow protocol configuration over REST. A read loads the
 * configuration through WorkflowProtocolConfService and returns it as a map. An update builds a
 * fresh WorkflProtConf from request parameters and saves it through the same service. Delete is
 * refused. Each of read and update first checks its own data right for the session user, and the
 * org id for both comes from the current session.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WorkflProtConf;

public class SignaturePortalProtocolConfigHandler extends WorkflowSignatureBase {

    public SignaturePortalProtocolConfigHandler() {}

    /**
     * Read and update share READ_UPDATE_METHODS, so only those methods reach the handlers below.
     */
    private static final Set<Integer> allowedMethods = READ_UPDATE_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods() {
        return allowedMethods;
    }

    @Override
    protected void handleRequest(RequestContext aContext, Connection aConn) throws SQLException, ServiceException, RestException {
        // A read takes no URL parameters, so any path suffix after the resource is answered with a
        // wrong-parameter-count error before the right is checked.
        if (hasUrlParams()) {
            throw wrongParameterCount();
        }

        // The right is checked before anything is loaded, so a refused user gets 403 without
        // touching the stored configuration.
        if (!hasDataRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflowProtocolConfig.getSignaturePortalWorkflowProtocolConfiguration")) {
            throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to get signature portal workflow protocol configuration.", 403);
        }

        // The result uses the same keys that buildConfig reads, so a client can post a read result
        // back unchanged as an update.
        result = toConfigMap(getProtocolConfig(getOrgId()));
    }

    @Override
    protected void handleUpdate(RequestContext aContext, Connection aConn) throws SQLException, ServiceException, RestException {
        if (!hasDataRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflowProtocolConfig.updateSignaturePortalWorkflowProtocolConfiguration")) {
            throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to update signature portal workflow protocol configuration.", 403);
        }

        // Passing true makes buildConfig record which required mask values were missing, so the
        // saved object carries them as null attributes.
        WorkflProtConf protocolConfig = buildConfig(true);
        try {
            // Any exception from the save, checked or not, is wrapped into a server error that
            // names the org id and keeps the cause.
            ServiceLocator.getInstance().getService(WorkflowProtocolConfService.class).saveConfig(protocolConfig, getOrgId());
        } catch (Exception e) {
            throw serverErrorWithCause("Cannot update workflow protocol config for org id " + getOrgId(), e);
        }
    }

    @Override
    protected void handleDelete(RequestContext aContext, Connection aConn) throws RestException {
        throw methodNotAllowed();
    }

    /**
     * Builds a complete configuration from request parameters only; nothing is merged with the
     * stored one. It also stamps the org, the session user and the current time, so every update
     * replaces the whole record. Each boolean comes from Boolean.valueOf, so only a
     * case-insensitive "true" gives true, and "yes", "1" or a missing parameter all give false.
     */
    private final WorkflProtConf buildConfig(boolean aRequireAll) {
        WorkflProtConf protConf = new WorkflProtConf();
        protConf.setOrgId(getOrgId());
        protConf.setSessionUserId(getSessionUserId());
        protConf.setModifiedDate(new Date());

        // Collects the camel-case attribute names of required integer values that were missing.
        // These names differ from the lower-case request parameter names.
        List<String> messages = new ArrayList();

        // boolean
        protConf.setAddIpAddress(Boolean.valueOf(getRequestParam("addipaddress")));
        protConf.setAddBrowserUserAgent(Boolean.valueOf(getRequestParam("addbrowserusragnt")));
        protConf.setAddTelephoneNumber(Boolean.valueOf(getRequestParam("addtelefonnumber")));
        protConf.setAddEmailAddress(Boolean.valueOf(getRequestParam("addemailaddress")));
        protConf.setAddFullName(Boolean.valueOf(getRequestParam("addfullname")));
        protConf.setAddLtaInfo(Boolean.valueOf(getRequestParam("addltainfo")));
        protConf.setAddLoginInfo(Boolean.valueOf(getRequestParam("addlogininfo")));
        protConf.setAddAuthInfo(Boolean.valueOf(getRequestParam("addauthinfo")));
        protConf.setAddSigApprvInfo(Boolean.valueOf(getRequestParam("addsigapprvinfo")));
        protConf.setAddWflActionInfo(Boolean.valueOf(getRequestParam("addwflactioninfo")));
        protConf.setAddPrtfMetadata(Boolean.valueOf(getRequestParam("addprtfmetadata")));
        protConf.setAddEmailHistory(Boolean.valueOf(getRequestParam("addemailhistory")));
        protConf.setAddDownloadHistory(Boolean.valueOf(getRequestParam("adddownloadhistory")));
        protConf.setAddAcademicTitle(Boolean.valueOf(getRequestParam("addacademictitle")));
        protConf.setAddDateOfBirth(Boolean.valueOf(getRequestParam("adddateofbirth")));
        protConf.setAddPlaceOfBirth(Boolean.valueOf(getRequestParam("addplaceofbirth")));

        // int
        String value = getRequestParam("masktelefonnumber");
        // When the value is empty, its setter is never called, so the field keeps the default of a
        // new WorkflProtConf and its name goes into the list. A non-numeric value makes parseInt
        // throw NumberFormatException, which is not caught here.
        if (StringUtil.isNullOrEmpty(value)) {
            messages.add("maskTelefonNumber");
        } else {
            // Math.abs drops a sign, so "-3" is stored as 3 and "4" as 4.
            protConf.setMaskTelephoneNumber(Integer.valueOf(Math.abs(Integer.parseInt(value))));
        }
        value = getRequestParam("maskemailaddress");
        if (StringUtil.isNullOrEmpty(value)) {
            messages.add("maskEmailAddress");
        } else {
            protConf.setMaskEmailAddress(Integer.valueOf(Math.abs(Integer.parseInt(value))));
        }

        // optional
        value = getRequestParam("languageid");
        // The language is optional: when it is missing, the index of "en" is used. A given value
        // is not checked against known languages, and a non-numeric one throws from
        // Integer.valueOf.
        if (StringUtil.isNullOrEmpty(value)) {
            // default EN
            protConf.setLanguageId(Integer.valueOf(LanguageDao.indexOfCode("en")));
        } else {
            protConf.setLanguageId(Integer.valueOf(value));
        }

        // The missing names are attached only when aRequireAll is set. With false, absent mask
        // values would simply stay unset. The only caller passes true.
        if (aRequireAll && !messages.isEmpty()) {
            protConf.setNullAttributes(messages.toArray(new String[0]));
        }
        
        return protConf;
    }

    private final WorkflProtConf getProtocolConfig(Long aOrgId) throws SQLException, RestException {
        // Returns whatever the service loads for the org. No null check is done here before
        // toConfigMap reads it.
        return ServiceLocator.getInstance().getService(WorkflowProtocolConfService.class).loadConfig(aOrgId);
    }

    /** The configuration under the same parameter names an update posts. */
    private static Map<String, Object> toConfigMap(WorkflProtConf aConf) {
        // LinkedHashMap keeps insertion order, so the response lists the keys in the order written
        // below.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("addipaddress", aConf.getAddIpAddress());
        map.put("addbrowserusragnt", aConf.getAddBrowserUserAgent());
        map.put("addtelefonnumber", aConf.getAddTelephoneNumber());
        map.put("addemailaddress", aConf.getAddEmailAddress());
        map.put("addfullname", aConf.getAddFullName());
        map.put("addltainfo", aConf.getAddLtaInfo());
        map.put("addlogininfo", aConf.getAddLoginInfo());
        map.put("addauthinfo", aConf.getAddAuthInfo());
        map.put("addsigapprvinfo", aConf.getAddSigApprvInfo());
        map.put("addwflactioninfo", aConf.getAddWflActionInfo());
        map.put("addprtfmetadata", aConf.getAddPrtfMetadata());
        map.put("addemailhistory", aConf.getAddEmailHistory());
        map.put("adddownloadhistory", aConf.getAddDownloadHistory());
        map.put("addacademictitle", aConf.getAddAcademicTitle());
        map.put("adddateofbirth", aConf.getAddDateOfBirth());
        map.put("addplaceofbirth", aConf.getAddPlaceOfBirth());
        map.put("masktelefonnumber", aConf.getMaskTelephoneNumber());
        map.put("maskemailaddress", aConf.getMaskEmailAddress());
        map.put("languageid", aConf.getLanguageId());
        return map;
    }

}
