/*
 * Shared base for SAML REST handlers that builds map responses for service providers and their
 * response attributes. Each list method first checks its own data right, then loads the current
 * organisation's records and turns each one into a map keyed by its id as a string. Provider
 * entries carry the Base64 login logo and a comma-separated list of the names of user groups
 * linked to the provider through the provider-to-group records. Attribute entries add source name,
 * fixed value, multi-value and group flags to the id keys from toRespAttribMap.
 */
package welroren.secsignerext;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.mobile.bo.SamlRespAttrib;
import welroren.mobile.bo.SamlSPUserGroup;
import welroren.mobile.bo.SamlServiceProv;
import welroren.user.bo.PersonDataType;
import welroren.user.bo.UserGroup;

abstract class SamlServiceProviderHandler extends RestRequest {

  protected Map<String, Object> listSamlServiceProviders(RequestContext rctx, Connection con) throws RestException, SQLException, ServiceException {

    if (!hasDataRight("welroren.secsignid.rest.v1.SAMLServiceProvider.getSAMLServiceProviderList")) {
      throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to get list of saml service provider.", HttpURLConnection.HTTP_FORBIDDEN);
    }
    
    Map<String, Object> samlSPMap = new HashMap<String, Object>();
    
    SamlServiceProvManager samlSrv = ServiceLocator.getInstance().getService(SamlServiceProvManager.class);
    List<SamlServiceProv> samlSPList = samlSrv.getSamlServiceProvs(getOrgId());
    
    // An empty provider list skips creating the group DAO and returns an empty map.
    if (!samlSPList.isEmpty()) {

       
      SamlSPUserGroupDao samlSPUGDao = new SamlSPUserGroupDao(rctx, getRequestContext());
      
      for (SamlServiceProv localSamlSP : samlSPList) {
        
        Map<String, Object> singleSamlSPMap = toSamlProviderMap(localSamlSP);
        // the logo shown on the provider's SAML login page, Base64 encoded
        final String samlSpLogo = localSamlSP.getLoginLogo() == null ? null : Base64Util.encode(localSamlSP.getLoginLogo());
        singleSamlSPMap.put("logo", samlSpLogo);
        
        // kappa is used as a query template: only the provider id is set, so findByGroup returns
        // this provider's group links.
        SamlSPUserGroup kappa = new SamlSPUserGroup();
        kappa.setServiceProvId(localSamlSP.getId());
        List<SamlSPUserGroup> samlUserGroups = samlSPUGDao.findByGroup(kappa, con);
        
        
        StringBuilder allowedGroups = new StringBuilder();
        if (!samlUserGroups.isEmpty()) {

          UserGroupDao userGroupDao = new UserGroupDao(rctx, getRequestContext());
          
          // Each group name is followed by ", ". With groups A and B the builder holds "A, B, ",
          // and the delete below cuts the last two characters to give "A, B".
          for (SamlSPUserGroup spUG : samlUserGroups) {
            Long userGroupId = spUG.getUserGroupId();
            UserGroup ug = userGroupDao.findById(userGroupId, con);
            
            allowedGroups.append(ug.getName());
            allowedGroups.append(", ");
          }
          
          // This runs only when at least one name was appended, so the length is at least 2 and
          // the trailing separator is always present.
          allowedGroups.delete(allowedGroups.length() - 2, allowedGroups.length());
        }
        // The StringBuilder itself is stored rather than a String, and a provider without groups
        // gets an empty builder.
        singleSamlSPMap.put("allowedgroups", allowedGroups);
        samlSPMap.put(String.valueOf(localSamlSP.getId()), singleSamlSPMap);

      }

    }
    
    return samlSPMap;

  }
  
  protected Map<String, Object> listSamlResponseAttributes(RequestContext rctx, Connection con) throws SQLException, RestException {
  
    if (!hasDataRight("welroren.secsignid.rest.v1.SAMLResponseAttribute.getSamlResponseAttributeList")) {
      throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to get list of saml response attributes.", HttpURLConnection.HTTP_FORBIDDEN);
		}
    
    Map<String, Object> citizenAttrMap = new HashMap<String, Object>();
    
    SamlRespAttribDao samlRespDao = new SamlRespAttribDao(rctx, getRequestContext());
    // The template has only the org id set, so findMatching returns the response attributes of the
    // current organisation.
    SamlRespAttrib kappa = new SamlRespAttrib();
    kappa.setOrgId(getOrgId());
    List<SamlRespAttrib> samlRespList = samlRespDao.findMatching(kappa, con);
    
    // Person data types indexed by id, handed to toAttributeMap for each attribute.
    Map<Long, PersonDataType> dataTypes = loadPersonDataTypes(getOrgId(), con);
    
    for (SamlRespAttrib samlResp : samlRespList) {
      Map<String, Object> singleResposeAttr = toAttributeMap(samlResp, dataTypes);
      citizenAttrMap.put(String.valueOf(samlResp.getRecordId()), singleResposeAttr);
    }
		
		return citizenAttrMap;

  }
  
  protected static Map<String, Object> toAttributeMap(SamlRespAttrib attr, Map<Long, PersonDataType> dataTypes) {
    
    Map<String, Object> attrMap = toRespAttribMap(attr);
    attrMap.put("srcattrname", attr.getSrcAttrName());
    attrMap.put("fixedattrvalue", attr.getFixedAttrValue());
    attrMap.put("multivalue", attr.getMultiValue());
    attrMap.put("useinternalgroups", attr.getUseInternalGroups());
    attrMap.put("useexternalgroups", attr.getUseExternalGroups());
    attrMap.put("usemappedgroups", attr.getUseMappedGroups());
    // This key holds the same fixed label for every attribute.
    attrMap.put("extldapdirurl", "SecSign ID Server");
    
    return attrMap;


  }
  
  /** The keys common to every response attribute: its id and what it belongs to. */
  private static Map<String, Object> toRespAttribMap(SamlRespAttrib attr) {
    Map<String, Object> attrMap = toMapWithId(attr);
    attrMap.put("serviceprovid", attr.getServiceProvId());
    attrMap.put("recordid", attr.getRecordId());
    return attrMap;
  }

  /**
   * Loads all person data types through a DAO built from RequestContext.current() and indexes them
   * by id. A later type with a duplicate id replaces the earlier one.
   */
  protected static Map<Long, PersonDataType> loadPersonDataTypes(Long orgId, Connection con) throws SQLException {
    
    RequestContext rctx = RequestContext.current();
    PersonDataTypeDao personAttrDao = new PersonDataTypeDao(rctx, null);
    List<PersonDataType> personAttrList = personAttrDao.findAll(con);
    
    Map<Long, PersonDataType> personAttrMap = new HashMap<Long, PersonDataType>();
    for (PersonDataType personAttr : personAttrList) {
      personAttrMap.put(personAttr.getId(), personAttr);
    }
    
    return personAttrMap;
  }

}
