/*
 * Lists external user type groups over REST and refuses everything else. A GET without URL
 * parameters returns all type groups of the caller's org, or those of one provider when both
 * provider id and type id are given. Each entry is keyed by id and carries the group's details,
 * its provider's display name and the names of its mapped user types.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.ExtUserTGroup;

public class ExtUserTypeGroupHandler extends RestRequest {
    
    @Override
    protected void handleRequest(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException {
        // A URL parameter is rejected, because no single-item view exists.
        if(hasUrlParams()) {
            throw wrongParameterCount();
        } else {
            result = getTypeGroupList(requestContext, connection);
        }
    }
    
    @Override
    protected void handleUpdate(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException {
        throw methodNotAllowed();
    }

    @Override
    protected void handleDelete(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException {
        throw methodNotAllowed();
    }

    /**
     * Provides a list of all available external user type groups.
     */
    private final Map<String, Object> getTypeGroupList(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException {
        // The message uses the user name from serverSession rather than CurrentUser.
        if (!hasDataRight("welroren.secsignid.rest.v1.ExtUserTypeGroup.getExtUserTypeGroupList")) {
            throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to "
                    + "get a list of external user type groups.", 403);
        }
		
        Map<String, Object> typeGroupMap = new HashMap<>();
        ExternalUserGroupDao externalDao = new ExternalUserGroupDao(requestContext, getRequestContext());
        List<ExtUserTGroup> extUserTypeGroups;
        // Both parameters must be present to filter. A type id of 1 calls listLdapGroups, and any
        // other value calls listAzureGroups. A non-numeric value throws NumberFormatException.
        if (getRequestParam("extusertypegroupprovid") != null && getRequestParam("extusertypegrouptypeid") != null) {
            Long extProvId = Long.valueOf(getRequestParam("extusertypegroupprovid"));
            Long extUserGroupTypeId = Long.valueOf(getRequestParam("extusertypegrouptypeid"));
            if (extUserGroupTypeId.equals(1L)) {
                extUserTypeGroups = externalDao.listLdapGroups(extProvId, connection);
            }
            else {
                extUserTypeGroups = externalDao.listAzureGroups(extProvId, connection);
            }
        }
        else {
            extUserTypeGroups = externalDao.listByOrgId(getOrgId3(), connection);
        }
        // The DAO list must be non-null, since it is iterated directly.
        for(ExtUserTGroup extUserTypeGroup: extUserTypeGroups) {
            Map<String, Object> extUserTypeGroupMap = toDetailMap(extUserTypeGroup, externalDao, connection);
            UserTypeGroupMappingService mappingService = new UserTypeGroupMappingService(requestContext, getRequestContext());
            List<CntngntUserType2> cntngUserTypes = mappingService.findMappedTypes(extUserTypeGroup.getId(), connection);
            Map<String, Object> cntngntUserTypeMap;
            // An empty mapping stores null. Otherwise each mapped type is keyed by its name with
            // an empty map as value, so only names are carried and equal names collapse into one
            // entry.
            if(cntngUserTypes.isEmpty()) {
                extUserTypeGroupMap.put("mappedusertypes", null);
            } else {
                Map<String, Object> mappedUserTypes = new HashMap<>();
                for(CntngntUserType2 cntngUserType: cntngUserTypes) {
                    cntngntUserTypeMap = new HashMap<>();
                    mappedUserTypes.put(cntngUserType.getName(), cntngntUserTypeMap);
                }
                extUserTypeGroupMap.put("mappedusertypes", mappedUserTypes);
            }
            typeGroupMap.put(String.valueOf(extUserTypeGroup.getId()), extUserTypeGroupMap);
        }
        return typeGroupMap;
    }

    /**
     * The type id must be non-null because intValue and equals are called on it.
     * firstusertypegroupid is the first element of the group's user type ids.
     */
    protected static Map<String, Object> toDetailMap(ExtUserTGroup extUserTypeGroup, ExternalUserGroupDao extGroupDao, Connection connection) {
        Map<String, Object> detailMap = new HashMap<>();
        detailMap.put("id", extUserTypeGroup.getId());
        detailMap.put("extusertypegrouptypeid", extUserTypeGroup.getTypeId());
        detailMap.put("extusertypegrouptypename", 
                ExternalUserGroupTypeDao.getProviderName(extUserTypeGroup.getTypeId().intValue()));
        
        detailMap.put("name", extUserTypeGroup.getName());
        detailMap.put("extusertypegroupname", extUserTypeGroup.getName());
        detailMap.put("usertypeids", extUserTypeGroup.getUserTypeIds());
        detailMap.put("firstusertypegroupid", CollectionUtils.getFirst(extUserTypeGroup.getUserTypeIds()));
        BusinessObject providerInfo = null;
        try {
            // Type id 2 reads provider metadata from the OIDC directory of the group's org, and
            // any other type reads LDAP metadata by provider id and org. Any exception is logged
            // and leaves extusertypegroupprovname null instead of failing the listing.
            if(extUserTypeGroup.getTypeId().equals(2L)) {
                providerInfo = DirectoryServices.forOrgId(extUserTypeGroup.getOrgId())
                        .findOidcDirectory(extUserTypeGroup.getProviderId()).getMetadata();
            } else {
                ExtLdapDirMetadata ldapDataDao = DaoFactory.getDao(ExtLdapDirMetadata.class);
                providerInfo = ldapDataDao.findById(extUserTypeGroup.getProviderId(), extUserTypeGroup.getOrgId(), connection);
            }
        } catch(Exception ex) {
            Logger.logStackTrace(ex);
        }
        detailMap.put("extusertypegroupprovid", extUserTypeGroup.getProviderId());
        if (providerInfo == null) {
          detailMap.put("extusertypegroupprovname", null);
        } else {
          detailMap.put("extusertypegroupprovname", providerInfo.getName());
        }
        return detailMap;
        
    }
    
    /**
     * Only read methods are allowed, consistent with update and delete throwing methodNotAllowed.
     */
    private static final Set<Integer> readOnlyMethods = READ_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods() {
        return readOnlyMethods;
    }
    
    @Override
    public StringBuilder getEmptyHtml() {
        // No empty HTML form is provided for this resource.
        return null;
    }
}
