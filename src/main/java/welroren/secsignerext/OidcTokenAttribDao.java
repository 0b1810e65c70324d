package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.OidcAttrClient;
import welroren.mobile.bo.OidcTokenAttrib;

public class OidcTokenAttribDao
extends BaseDao<OidcTokenAttrib>
{
    
    public OidcTokenAttribDao(RequestContext context, DaoConfig mappingInfo)
    {
        super(context, mappingInfo);
    }

    @Override
    protected OidcTokenAttrib newEntity()
    {
        return new OidcTokenAttrib();
    }

    /**
     * The ID token attributes matching the example, with its conditions.
     */
    public List<OidcTokenAttrib> find(OidcTokenAttrib example, Connection conn)
    throws SQLException
    {
        return findMatching(example, conn);
    }
    
    /**
     * @param userId
     *     The user ID to query the OIDC Client to which the ID-token attributes
     *     are linked.
     *         
     * @param orgId
     *     The organization ID to identify the Realm to query the OIDC ID-token
     *     attributes from.
     *         
     * @param conn
     *     The database connection to use.
     *     
     * @return The ID token attributes, or <code>null</code> if none are found.
     *     
     * @throws DatabaseException
     *     In case of a database error.
     * @throws SQLException
     *     In case of an SQL error.
     * @throws ConfigParseException
     *     If the query condition cannot be built.
     * @throws ContactDirectoryEntryException
     *     If the query condition cannot be built.
     */
    public OidcTokenAttrib[] findTokenAttribs(Long userId, Long orgId, Connection conn)
    throws DatabaseException, SQLException,
           ConfigParseException, ContactDirectoryEntryException
    {
        final OidcAttrClient allAttrQuery = new OidcAttrClient();
        // The userId argument is used as the OIDC client ID of the nested OidcAttrClient query.
        allAttrQuery.setOidcClientId(userId);
        // nested select on the OIDC attribute client ID -1
        final OidcAttrClient forkQuery = new OidcAttrClient();
        forkQuery.setId(-1L);
        allAttrQuery.addSubquery(forkQuery);
        allAttrQuery.addSelectAttribute("OidcAttrClient");
        
        final List<OidcTokenAttrib> resultList;
        final OidcTokenAttrib tokenAttrib = new OidcTokenAttrib();
        // Results are further limited to token attributes of orgId.
        tokenAttrib.setOrgId(orgId);
        // 12: comparison operator of the nested select condition
        tokenAttrib.addCondition("oidcTokenAttribID", 12, allAttrQuery);
        resultList = this.find(tokenAttrib, conn);
        
        // Callers must handle null: an empty result returns null, not an empty array.
        if (resultList.isEmpty()){
            return null;
        }else{
            return resultList.toArray(new OidcTokenAttrib[0]);
        }
    }
}
