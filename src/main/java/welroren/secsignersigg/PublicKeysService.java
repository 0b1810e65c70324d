/*
 * Publishes the server's public key as a JSON Web Key Set. Only read methods are allowed, and a
 * read must carry exactly one parameter, PublicJWKS in any letter case; the set is built by
 * buildPublicJwks and stored in result. Update and delete always throw methodNotAllowed.
 */
package welroren.secsignersigg;

import welroren.secsignerext.RestException;

import java.sql.Connection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import welroren.secsignerext.RequestContext;
import welroren.secsignerext.RestRequest;

public class PublicKeysService extends RestRequest {

    @Override
    protected Set<Integer> getAllowedMethods() {
        return READ_METHODS;
    }

    @Override
    protected boolean requiresLogin(Connection psdCon) {
        // Answers false for every connection, so this handler does not ask for a logged in
        // session.
        return false;
    }

    @Override
    protected void handleRequest(RequestContext ctx, Connection psdCon) throws RestException {
        if (getParamCount() == 1) {
            if ("PublicJWKS".equalsIgnoreCase(getParamAt(0))) {
                result = buildPublicJwks(ctx, psdCon);
            } else {
                throw unknownParameter();
            }
        } else {
            throw wrongParameterCount();
        }
    }

    @Override
    protected void handleUpdate(RequestContext ctx, Connection psdCon) throws RestException {
        throw methodNotAllowed();
    }

    @Override
    protected void handleDelete(RequestContext ctx, Connection psdCon) throws RestException {
        throw methodNotAllowed();
    }

    /**
     * The set holds the single server key under keys, shaped as {"keys": [jwk]}; ctx and psdCon
     * are not used.
     */
    public static Map<String, Object> buildPublicJwks(RequestContext ctx, Connection psdCon) {
        final Map<String, Object> serverPublicKeyAsJWK = ServerKeys.getPublicJwk();
        final Map<String, Object> jwksAsJsonObj = new HashMap<>();
        jwksAsJsonObj.put("keys",
                Collections.singletonList(serverPublicKeyAsJWK));
        return jwksAsJsonObj;
    }
}
