package welroren.secsignerext;

import java.sql.Connection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import welroren.mobile.bo.OidcAttrClient;
import welroren.mobile.bo.OidcClient;
import welroren.mobile.bo.OidcTokenAttrib;
import welroren.pintan.bo.Pin;

/**
 * This class communicates with the database to query the ID Token attributes of
 * an OIDC client from the database.
 *
 */
public class IdTokenIssuer
extends BaseDao<OidcAttrClient>
{
    /**
     * Extends BaseDao for OidcAttrClient, but the token-building methods are static and use their
     * own queries.
     */
    public IdTokenIssuer(RequestContext context, DaoConfig mappingInfo)
    {
        super(context, mappingInfo);
    }
    
    @Override
    protected OidcAttrClient newEntity()
    {
        return new OidcAttrClient();
    }

    /**
     * This function assembles and returns an OIDC ID Token as a <code>String</code>.
     * 
     * @param secSignId
     *     The Secsign ID for which the ID token has to be generated
     * @param userId
     *     The organisation of the Secsign ID, whose token attributes are added
     *     
     * @param automatic
     *     Selects the "hwk" ({@code TRUE}) or "swk" ({@code FALSE}) value of
     *     the "amr" claim. May be <code>null</code>.
     *     
     * @param loginHint
     *     An optional login hint value to add to the ID token.
     *     
     * @param authTime
     *     The value of the "auth_time"
     *     
     * @param oidcClient
     *     The OIDC client for which the ID token will be generated
     * @param nonce
     *     The value of the "nonce" . May be <code>null</code>.
     *     
     * @param status
     *     The value of the "status" claim. May be <code>null</code>.
     *     
     * @param conn
     *     The database connection to use.
     *     
     * @return The ID token as a <code>String</code>.
     * 
     * @throws OAuthException
     *     If the claims cannot be assembled, no "sub" claim is configured or
     *     there is an error signing the JSON Web token.
     */
    public static String buildIdToken(String secSignId, Long userId, Boolean automatic, String loginHint, long authTime, OidcClient oidcClient, String nonce, String status, Connection conn)
    throws OAuthException
    {
        final JwtClaims jwtClaims = new JwtClaims();
        final String issuer = RandomBytes.getIssuer(userId);
        boolean bSubFound = false;
        
        jwtClaims.setIssuer(issuer);
        
        // Configured claims are collected only when a SecSign ID is given. With a null secSignId
        // nothing is added, so the 'sub' check below throws.
        if (null != secSignId){
            OidcTokenClaim[] attrs;
            try{
                attrs = collectClaims(oidcClient, secSignId, userId, conn);
            }catch (ServiceException | RestException e){
                // Database and attribute resolution failures both surface as OAuthException, with
                // the cause kept.
                throw new OAuthException("Could not assemble the claims for the OpenID Connect ID Token for the client " + oidcClient.getClientId(), 6, e);
            }
            
            for(final OidcTokenClaim attr : attrs){
                // The name must match 'sub' exactly, including case. The claim keeps its
                // configured spelling.
                if ("sub".equals(attr.getName())){
                    bSubFound = true;
                }
                jwtClaims.setClaim(attr.getName(), attr.getValue());
            }
        }
        
        // The login hint is optional; it is added after the configured claims.
        if(null != loginHint){
            jwtClaims.setClaim("login_hint", loginHint);
        }
        // A token without 'sub' is never signed. The check runs before audience, times and
        // signing.
        if (!bSubFound){
            throw new OAuthException("No value for the 'sub' claim for the OpenID Connect ID Token has been configured for the client " + oidcClient.getClientId(), 6);
        }
        
        // The audience is the client's clientId string, not its database ID.
        jwtClaims.setAudience(oidcClient.getClientId());
        
        // JWT times are whole seconds since the epoch; integer division drops the rest, e.g. 5,999
        // ms becomes 5.
        final long issued = System.currentTimeMillis() / 1000;
        // The configured lifetime is added to a seconds value, so it is taken as seconds. With
        // issued 1000 and lifetime 300, 'exp' is 1300.
        jwtClaims.setExpiration(Long.valueOf(issued + RandomBytes.getConfig().getLifetime()));
        jwtClaims.setIssuedAt(Long.valueOf(issued));
        
        // authTime arrives in milliseconds and is truncated to seconds, e.g. 1,234,567 ms gives
        // 1234.
        jwtClaims.setClaim("auth_time", Long.valueOf(authTime / 1000));
        
        if(null != nonce){
            jwtClaims.setClaim("nonce", nonce);
        }
        
        // Without a SecSign ID, 'amr' is ["pwd"]. Otherwise it starts with "mfa" and adds "hwk" or
        // "swk" only when automatic is non-null, e.g. ["mfa", "swk"].
        final List <String> amrValues = new ArrayList<>();
        if (null == secSignId){
            amrValues.add("pwd");
        }else{
            amrValues.add("mfa");
            if (null != automatic){
                amrValues.add(automatic.booleanValue() ? "hwk" : "swk");
            }
        }
        jwtClaims.setClaim("amr", amrValues);

        if(null != status){
            jwtClaims.setClaim("status", status);
        }
        
        final EncryptedRsaKey key = RandomBytes.getConfig().getSigningKey();
        final Map <String, Object> headers = new HashMap<>();
        // The header names RS256 and the configured key ID so a verifier can pick the matching
        // public key.
        headers.put("alg", "RS256");
        headers.put("kid", RandomBytes.getConfig().getKeyId());
        
        try{
            final String jwtString = JwsUtils.compactSerialization(headers, jwtClaims.toMap(),
                                                                   false,
                                                                   key, null, false);
            return jwtString;
        }catch(final ParseException pEx){
            // The parse message is copied into the exception text, and the cause is kept.
            throw new OAuthException("Could not sign the OpenID Connect ID Token: " + pEx.getMessage(), 6, pEx);
        }
    }
    
    /**
     * Collect all claims to add to OpenID Connect ID Tokens for the given
     * OIDC client.
     * 
     * @param oidcClient
     *     The OIDC client to query the attributes of
     * @param secSignId
     *     The Secsign ID for which the ID token has to be generated
     * @param userId
     *     The organisation of the Secsign ID, whose token attributes are added
     * @param conn
     *     The database connection to use.
     *     
     * @return The attributes collected from the database.
     * 
     * @throws ServiceException
     *     In case of any database exception.
     *     
     * @throws RestException
     *     If the value of an attribute cannot be resolved.
     */
    public static OidcTokenClaim[] collectClaims(OidcClient oidcClient, String secSignId, Long userId, final Connection conn)
    throws ServiceException, RestException
    {
        // allAttrQuery is limited to this client's ID and carries notDomainAttrQuery as its
        // subquery, which marks the column it selects: the token attribute's ID. It becomes the
        // nested select for the attribute ID condition below.
        final OidcAttrClient notDomainAttrQuery = new OidcAttrClient();
        notDomainAttrQuery.setOidcTokenAttribId(1L);
        final OidcAttrClient allAttrQuery = new OidcAttrClient();
        allAttrQuery.setOidcClientId(oidcClient.getId());
        allAttrQuery.addSubquery(notDomainAttrQuery);
        allAttrQuery.addSelectAttribute("OidcAttrClient");
        
        final List<OidcTokenAttrib> attrs;
        final OidcTokenAttrib tokenAttrib = new OidcTokenAttrib();
        tokenAttrib.setOrgId(userId);
        final OidcTokenAttribDao dao = new OidcTokenAttribDao(RequestContext.current(), null);
        try{
            // 12: comparison operator of the nested select condition
            tokenAttrib.addCondition("oidcTokenAttribID", 12, allAttrQuery);
            attrs = dao.findMatching(tokenAttrib, conn);
        }catch(final Exception ex){
            // Any failure while building or running the query becomes a ServiceException, not only
            // SQL errors.
            throw new ServiceException("Could not query the OIDC attributes to add to ID tokens for the OIDC client with ID " + oidcClient.getId() + " from the database for the authorization code flow: " + ex.getMessage(), ex);
        }

        // Read once per call and passed unchanged to every resolver call in the loop.
        final boolean isDuoEnabled = RequestContext.current().getSettings().isDuoEnabled();
        
        final LinkedList<OidcTokenClaim> claims = new LinkedList<>();
        // With no attributes the loop is skipped and an empty array is returned, never null.
        if (!attrs.isEmpty()){
            final OidcNameIdResolver nullDomainResolver = new OidcNameIdResolver();
            for(final OidcTokenAttrib attr : attrs){
                final String attrId = attr.getName();
                final String domain = attr.getDomain();
                final AttributeValues attrValues;
                // A domain value is used directly as the claim value. Only attributes without a
                // domain go through the resolver.
                if(null != domain){
                    if (domain.contains(",")){
                        // A list domain has its first and last character removed before splitting,
                        // e.g. "[a,b]" yields "a" and "b".
                        attrValues = new AttributeValues(domain.substring(1, domain.length() - 1).split(","));
                    }else{
                        attrValues = new AttributeValues(domain);
                    }
                }else{
                    attrValues = nullDomainResolver.resolveNameId(attr, userId, secSignId, isDuoEnabled, conn);
                }
                
                // An attribute that resolves to null produces no claim rather than a null-valued
                // one.
                if (null != attrValues){
                    claims.add(new OidcTokenClaim(attrId, attrValues));
                }
            }
        }
        
        return claims.toArray(new OidcTokenClaim[0]);
    }
    
    /**
     * Find the OIDC client that is bound to the PIN account used for client
     * credentials authentication. The <code>client_id</code> is the account
     * name of the PIN account.
     * 
     * @param userId
     *     The user ID of the "client" for the OIDC client lookup. This is the
     *     user ID of the user authenticated by the Client Credentials
     *     authentication.
     *         
     * @param orgId
     *     The organization ID to identify the Realm to which lookup the OIDC
     *     client.
     *         
     * @param conn
     *     The database connection to use.
     *     
     * @return
     *     The found OIDC client bound to the PIN account.
     *     
     * @throws OAuthException
     *     <ul>
     *     <li>
     *     If the query returns more or less than a single result.
     *     </li>
     *     <li>
     *     If there is no configured OIDC client having the {@code clientId}.
     *     </li>
     *     <li>
     *     If any database error occurs executing the query.
     *     </li>
     *     </ul>
     */
    public OidcClient findClientByPinAccount(final Long userId, final Long orgId, Connection conn)
    throws OAuthException
    {
        final PinDao pdao = new PinDao(requestContext, null);
        final Pin pinQuery = new Pin();
        pinQuery.setUserIdId(userId);
        final List<Pin> pins;
        try{
            // Any lookup failure becomes an OAuthException with the cause kept.
            pins = pdao.find(pinQuery, conn);
        }catch(final Exception ex){
            throw new OAuthException("Could not get the authenticated PIN account for the OAuth Access Token Request using the client credentials grant", 6, ex);
        }
        final int count = pins.size();
        // The authenticated user must own exactly one PIN account; none and several both throw.
        if (1 != count){
            throw new OAuthException("The search for the authenticated PIN account for the OAuth Access Token Request using the client credentials grant returned " + count + " accounts instead of 1.", 6);
        }
        // The PIN account's external account name is used as the OIDC client_id.
        final String clientId = pins.get(0).getExtAccountName();
        Logger.logInfo("OAuth authenticated client ID = '" + clientId + "'.");
        
        try{
            // The client is looked up by that name within the organization given by orgId.
            return ServiceLocator.getInstance().getService(OidcIdpConfigService.class).getIdpClientByName(clientId, orgId);
        }catch(final Exception ex){
            throw new OAuthException("Could not find a configured OpenID Connect client having the 'clientId' '" + clientId + "' for the client credentials grant ", 2, ex);
        }
    }
}
