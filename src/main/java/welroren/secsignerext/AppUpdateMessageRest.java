package welroren.secsignerext;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.bo.Language;
import welroren.mobile.bo.AppUpdateMsg;
import welroren.mobile.bo.MobileDeviceType;

/**
 * This class implements the REST API for the app update messages.
 */
public class AppUpdateMessageRest extends RestRequest 
{
    /** 
     * Returns list or details of app update message.
     */
    @Override
    protected void handleRequest(RequestContext context, Connection connection) throws 
        SQLException, ServiceException, RestException {
        if (hasUrlParams()) result = getDetails(getLongParam(0), context, connection);
        else result = getList(context, connection);
    }
    
    /** 
     * Updates app update message or creates a new message.
     */
    @Override
    protected void handleUpdate(RequestContext context, Connection connection) throws 
        SQLException, ServiceException, RestException {
        if (hasUrlParams()) {
            if (getParamCount() != 1) throw wrongParameterCount();
            if ("enabled".equals(getRequestParam("update")) ) {
                if (!hasDataRight("welroren.secsignid.rest.v1.AppUpdateMessage.updateAppUpdateMessage")) {
                    throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update an " +
                    "app update message.", HttpURLConnection.HTTP_FORBIDDEN);    
                }
                boolean enable;
                try {
                    int i = Integer.parseInt(getRequestParam("enabled"));
                    enable = (i == 1);
                } catch (NumberFormatException nfe) {
                    throw new RestException("Wrong value for enabled.",
                        HttpURLConnection.HTTP_BAD_REQUEST, nfe);
                }
                // Enable or disable app update message.
                AppUpdateMsg msg = new AppUpdateMsg();
                msg.setEnabled(enable);
                AppUpdateMsg filter = new AppUpdateMsg();
                filter.setId(getLongParam(0));
                try {
                    long count = DaoFactory.getDao(AppUpdateMsgDao.class).updateMatching(msg, filter, connection);
                    if (count > 1) 
                        throw new RestException("Could not enable/disable app update message because " + count + " " +
                        "instances found in database for ID '" + getParamAt(0) + ".",
                        HttpURLConnection.HTTP_INTERNAL_ERROR);
                } catch (DatabaseException dbe) {
                    throw serverErrorWithCause("Could not enable/disable app update message", dbe);
                }
            } else {
                result = updateMessage(getLongParam(0), context, connection);
            }
        } else {
            // Create a new app update message.
            result = createMessage(context, connection);
        }
    }
    
    /** 
     * Handles DELETE requests by deleting the requested app update message from the system.
     */
    @Override
    protected void handleDelete(RequestContext context, Connection connection) throws 
        RestException, ServiceException, SQLException 
    {
        if (hasUrlParams()) {
            if (getParamCount() != 1) throw wrongParameterCount();
            Long[] ids = getLongArrayParam(0);
            if (ids != null) {
                for (Long id: ids) deleteMessage(id, context, connection);
            }
        } else {
            throw wrongParameterCount();
        }
    }
    
    /** This method parses and returns the POST parameters for an app update message.
     *  
     * <p>When a parameter is not valid, an exception will be thrown.
     * 
     * @return AppUpdateMsg with the parameters set from the request parameters.
     * 
     * @throws RestException 
     *      The exception is thrown when a parameter is missing or not valid.
     */
    @NotNull
    private final AppUpdateMsg parseAppUpdateMsg() throws RestException {
        String minAllowedBuildText = getRequestParam("minallowedbuild");        
        String minAllowedOsText = getRequestParam("minallowedos");
        if (minAllowedBuildText != null && minAllowedOsText != null) {
            throw new RestException("Both values minallowedbuild and minallowedos cannot be set at the same time.",
                    HttpURLConnection.HTTP_BAD_REQUEST);
        }
        Long minAllowedBuild = null;
        if (minAllowedBuildText != null && !minAllowedBuildText.isEmpty()) {
            try {
                minAllowedBuild = Long.valueOf(minAllowedBuildText);
            } catch (NumberFormatException nfe) {
                throw new RestException("The min allowed build number is not a number.", 
                    HttpURLConnection.HTTP_BAD_REQUEST, nfe);
            }
        }
        Long minAllowedOs = null;
        if (minAllowedOsText != null && !minAllowedOsText.isEmpty()) {
            String[] v = new String[] { "0", "0", "0" };
            String[] vs = StringUtil.splitString(minAllowedOsText, '.');
            if (vs.length < 1) {
                throw new RestException("The value of the min allowed OS version must have the pattern" +
                        " X.Y.Z for major version, minor version and patch level.", HttpURLConnection.HTTP_BAD_REQUEST);
            }
            System.arraycopy(vs, 0, v, 0, Math.min(vs.length, 3));
            try {
                minAllowedOs = (Long.parseLong(v[0]) << 16) + (Long.parseLong(v[1]) << 8) + Long.parseLong(v[2]);
            } catch (NumberFormatException nfe) {
                throw new RestException("At least one part of the min allowed OS version is not a number. It " +
                        "must have the pattern X.Y.Z for major version, minor version and patch level.", 
                        HttpURLConnection.HTTP_BAD_REQUEST, nfe);
            }
        }
        String mobileTypeText = getRequestParam("mobiletype");
        if (mobileTypeText == null || mobileTypeText.isEmpty()) {
            throw new RestException("The mobile device type is not specified.",
                    HttpURLConnection.HTTP_BAD_REQUEST);
        }
        Long mobileType;
        try {
            mobileType = Long.valueOf(mobileTypeText);
        } catch (NumberFormatException nfe) {
            throw new RestException("The mobile device type is not a number.", HttpURLConnection.HTTP_BAD_REQUEST,
                    nfe);
        }
        
        AppUpdateMsg msg = new AppUpdateMsg();
    
        // Basic parameters
        msg.setEnabled(Boolean.valueOf(getRequestParam("enabled")));
        msg.setBlockAll(Boolean.valueOf(getRequestParam("blockall")));
        msg.setMinAllowedBuild(minAllowedBuild);
        msg.setMinAllowedOs(minAllowedOs);
        msg.setTypeId(mobileType);
        
        // Get the language
        String languageIdText = getRequestParam("languageid");
        String languageCodeText = getRequestParam("languagecode");
        if (languageIdText != null && languageCodeText != null) {
             throw new RestException("Both values languageid and languagecode cannot be set at the same time.",
                     HttpURLConnection.HTTP_BAD_REQUEST);       
        }
        if (languageIdText != null) {
            // It is possible to specify the language by id
            int languageId = LanguageDao.indexOfCode(languageIdText);
            if (languageId > 0) {
                msg.setLanguageId(Long.valueOf(languageId));
            } else {
                try {
                    msg.setLanguageId(Long.decode(languageIdText));
                } catch (NumberFormatException nfe) {
                    throw new RestException("The language id is neither a language code nor a number.",
                            HttpURLConnection.HTTP_BAD_REQUEST, nfe);
                }
            }
        } else if (languageCodeText != null) {
            // It is possible to specify the language by code
            int languageId = LanguageDao.indexOfCode(languageCodeText);
            if (languageId == 0) {
                throw new RestException("Could not get language id from language code '" + languageCodeText + "'.",
                        HttpURLConnection.HTTP_BAD_REQUEST);
            }
            msg.setLanguageId(Long.valueOf(languageId));
        }        
        
        String appMessage;
        try {
            appMessage = getRequestParamDecoded("appmsg");
        } catch (ValidationException ve) {
            throw new RestException(
                    ve.getMessage(), HttpURLConnection.HTTP_BAD_REQUEST, ve);
        }
        if (appMessage == null) {
            throw new RestException("No app update message specified.",
                    HttpURLConnection.HTTP_BAD_REQUEST);
        }
        msg.setMessage(appMessage.getBytes(StandardCharsets.UTF_8));

        return msg;
    }
   
    /** 
     * Gets the details of an app update message entry.
     * 
     * @param id ID of the entry to get.
     * 
     * @return 
     *      Map with the details.
     * 
     * @throws RestException 
     *      this exception is thrown when the request fails.
     * @throws SQLException 
     *      a low level database error occurred.
     * @throws ServiceException 
     *      a high-level error occurred
     * 
     */
    private final Map<String, Object> getDetails(Long id, RequestContext context, Connection connection) throws 
        RestException, SQLException, ServiceException {
        if (!hasDataRight("welroren.secsignid.rest.v1.AppUpdateMessage.getAppUpdateMessageDetails")) {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to get details of " +
            "an app update message.", HttpURLConnection.HTTP_FORBIDDEN);
        }  
        Logger.logInfo("Get details of app update message with id '" + id + "'.");
        AppUpdateMsg msg = DaoFactory.getDao(AppUpdateMsgDao.class).findById(id, connection);
        
        Map<String, Object> map = toMap(msg);
        Long languageId = msg.getLanguageId();
        if (languageId != null) {
            Language language = DaoFactory.getDao(LanguageDao.class).findById(languageId.intValue(), connection);
            if (getLanguageCode().equals("de")) {
                map.put("language", language.getGermanName());
            } else {
                map.put("language", language.getName());
            }
        } else {
            map.put("language", null);
        }
        
        return map;
    }
        
    /** 
     * Gets the list of all app update messages.
     * 
     * @return 
     *      Map with the message ID as key and a map with the message details as value.
     * 
     * @throws RestException 
     *      this exception is thrown when the request fails.
     * @throws SQLException 
     *      a low level database error occurred.
     * @throws ServiceException 
     *      a high-level error occurred
     */
    private final Map<String, Object> getList(RequestContext context, Connection connection) throws 
        RestException, SQLException, ServiceException {
        if (!hasDataRight("welroren.secsignid.rest.v1.AppUpdateMessage.getAppUpdateMessagesList")) {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to get list of " +
            "app update messages.", HttpURLConnection.HTTP_FORBIDDEN);    
        }
        Logger.logInfo("Get list of all app update messages.");
        Map<String, Object> map = new HashMap<String, Object>();
        List<AppUpdateMsg> list = DaoFactory.getDao(AppUpdateMsgDao.class).findAll(connection);
        LanguageDao languageDao = DaoFactory.getDao(LanguageDao.class);
        String languageCode = getLanguageCode();
        Map<Long, String> languageNames = new HashMap<Long, String>();
        
        for (AppUpdateMsg msg: list) {
            Map<String, Object> msgMap = toMap(msg);
            Long languageId = msg.getLanguageId();
            if (languageId != null) {
                if (!languageNames.containsKey(languageId)) {
                    Language language = languageDao.findById(languageId.intValue(), connection);
                    if (languageCode.equals("de")) {
                        languageNames.put(languageId, language.getGermanName());
                    } else {
                        languageNames.put(languageId, language.getName());
                    }
                }
                msgMap.put("language", languageNames.get(languageId));
            } else {
                msgMap.put("language", null);
            }
            map.put(msg.getId().toString(), msgMap);
        }
        
        return map;
    }
    
    /** 
     * Updates the message with the ID provided in the URL.
     * 
     * @param id ID of the message to update.
     * 
     * @return Stored message.
     * 
     * @throws ServiceException Error in the higher layer.
     * @throws SQLException Low-level database error.
     * @throws RestException Error due to wrong or missing input data.
     * 
     */
    private final Map<String, Object> updateMessage(Long id, RequestContext context, Connection connection) throws
        ServiceException, SQLException, RestException {
        if (!hasDataRight("welroren.secsignid.rest.v1.AppUpdateMessage.updateAppUpdateMessage")) {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update an " +
            "app update message.", HttpURLConnection.HTTP_FORBIDDEN);    
        }
        Logger.logInfo("Update app update message with id '" + id + "'.");
        
        AppUpdateMsg filter = new AppUpdateMsg();
        filter.setId(id);
        AppUpdateMsg newMsg = parseAppUpdateMsg();
        
        // Collect the optional fields that are not set.
        ArrayList<String> missing = new ArrayList<String>();
        if (newMsg.getMinAllowedBuild() == null) missing.add("minAllowedBuild");
        if (newMsg.getMinAllowedOs() == null) missing.add("minAllowedOS");
        if (newMsg.getLanguageId() == null) missing.add("languageId");
        
        if (!missing.isEmpty()) newMsg.setNullFields(missing.toArray(new String[0]));
        
        try {
            long count = DaoFactory.getDao(AppUpdateMsgDao.class).updateMatching(newMsg, filter, connection);
            if ( count == 0) {
                throw new RestException("App update message not found with id '" + id + "'.",
                    HttpURLConnection.HTTP_NOT_FOUND);
            } else if (count != 1){
                // This should never happen as the id is always unique.
                throw new RestException("Updated '" + count + "' instances of app update message with id '" + id + "'" +
                		" but the id must be unique.", HttpURLConnection.HTTP_INTERNAL_ERROR);
            }
        } catch (DatabaseException dbe) {
            throw serverErrorWithCause("Could not store new app update message", dbe);
        }
        
        return toMap(newMsg);
    }
    
    /** 
     * Creates a new app update message.
     * 
     * @return Created message.
     * 
     * @throws ServiceException Error in the higher layer.
     * @throws SQLException Low-level database error.
     * @throws RestException Error due to wrong or missing input data.
     * 
     */
    private final Map<String, Object> createMessage(RequestContext context, Connection connection) throws 
        ServiceException, SQLException, RestException {
        if (!hasDataRight("welroren.secsignid.rest.v1.AppUpdateMessage.createAppUpdateMessage")) {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to create an " +
            "app update message.", HttpURLConnection.HTTP_FORBIDDEN);    
        }
        
        Logger.logInfo("Create new app update message.");
        AppUpdateMsg msg = parseAppUpdateMsg();
        try {
            DaoFactory.getDao(AppUpdateMsgDao.class).insert(msg, connection);
        } catch (DatabaseException dbe) {
            throw serverErrorWithCause("Could not store new app update message", dbe);
        }
        return toMap(msg);    
    }
    
    /** 
     * Deletes the message with the ID provided in the URL.
     * 
     * @param id ID of the message to delete.
     * 
     * @throws RestException Error due to wrong or missing input data.
     * @throws ServiceException Error in the higher layer.
     * @throws SQLException Low-level database error.
     */
    private final void deleteMessage(Long id, RequestContext context, Connection connection) throws 
        RestException, ServiceException, SQLException {
        if (!hasDataRight("welroren.secsignid.rest.v1.AppUpdateMessage.deleteAppUpdateMessage")) {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to delete " +
            		"app update message.", HttpURLConnection.HTTP_FORBIDDEN);
        } 
        Logger.logInfo("Delete app update message with id '" + id + "'.");
        AppUpdateMsg msg = new AppUpdateMsg();
        msg.setId(id);
        long count = DaoFactory.getDao(AppUpdateMsgDao.class).delete(msg, connection);
        if (count > 1) {
            throw new RestException("Could delete app update message because " + count + " instances have been " +
                    "found in database with ID '" + id + "'.", HttpURLConnection.HTTP_INTERNAL_ERROR);
        }
    }
       
    /** 
     * Creates map with the details of the provided object.
     * 
     * @param msg Object with the message details.
     * 
     * @return Map with the details.
     */
    private final Map<String, Object> toMap(AppUpdateMsg msg) {
        Map<String, Object> map = toBaseMap(msg);
        map.put("typeid", msg.getTypeId());
        map.put("devicetype", MobileDeviceType.getName(msg.getTypeId().intValue()));
        long minAunmmbr = 0L;
        if (msg.getMinAllowedOs() != null) minAunmmbr = msg.getMinAllowedOs();
        if (minAunmmbr > 0) {
            map.put("minallowedosversion", ((int) (minAunmmbr >> 16) & 0xff) + "." +
                ((int) (minAunmmbr >> 8) & 0xff) + "." + ((int) minAunmmbr & 0xff));
        } else {
            map.put("minallowedosversion", null);
        }
        mergeStringMap(msg.getProperties(), map);
        Boolean blockAll = msg.getBlockAll();
        if (Boolean.TRUE.equals(blockAll)) {
            map.put("blockrequests", 1L);
            map.put("blocktext", "block");
        } else {
            map.put("blockrequests", 0L);
            map.put("blocktext", "");
        }
        if (msg.getLanguageId() != null) {
            map.put("languagecode", LanguageDao.codeOf(msg.getLanguageId().intValue()));
        } else {
            map.put("languagecode", null);
        }
        map.put("message", msg.getMessage());
        
        return map;
    }
    
    /**
     * Renders the HTML with the details or the list of app update messages.
     */
    @Override
    public StringBuilder getEmptyHtml() {
        if (hasUrlParams()) {
            return renderDetails();
        } else {
            return renderList();
        } 
    }
    
    /**
     * Renders the detailed HTML response 
     */
    private final StringBuilder renderDetails() {
        StringBuilder out = new StringBuilder(getPattern("pattern/pattern_appupdatemsg_details.html"));
        StringUtil.replacePatternsFlagged(out, toStringMap(result), false);        
        return out;
    }

    /**
     * Renders the HTML response with a list of the app update messages
     */
    private final StringBuilder renderList() {
        StringBuilder out = new StringBuilder(renderListView("appupdatemsg"));
        List<String> sorted = sortedKeys(result, "minallowedos");
        StringBuilder pattern = getPattern("pattern/pattern_appupdatemsg_listitem.html");
        for (String id : sorted) {
            @SuppressWarnings("unchecked")
            Map<String, Object> item = (Map<String, Object>) result.get(id);
            Map<String, String> props = toStringMap(item);
            if (Boolean.TRUE.equals(item.get("enabled"))) {
                props.put("%enabled-checked%", "checked");
            } else {
                props.put("%enabled-checked%", "");
            }
            if (Boolean.TRUE.equals(item.get("blockall"))) {
                props.put("%blockall-checked%", "checked");
            } else {
                props.put("%blockall-checked%", "");
            }
            StringBuilder html = new StringBuilder(pattern);
            StringUtil.replacePatterns(html, props);
            out.append(html);
        }
        out.append(getPattern("pattern/pattern_listview_end.html"));
        return out;
    }
    
    private static final Set<Integer> allowedMethods = ALL_METHODS;

    /**
     * Returns the HTTP methods allowed for this resource.
     */
    @Override
    protected Set<Integer> getAllowedMethods() {
          return allowedMethods;
    }
}
