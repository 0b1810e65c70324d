package welroren.secsignersigg;

import welroren.secsignerext.RestException;

import java.sql.Connection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import welroren.secsignerext.RequestContext;

/**
 * Public endpoint that serves the server's public key as a JWKS. Only GET is supported.
 */
public class PublicKeysService extends RestRequestHandler {

    @Override
    protected Set<Integer> getAllowedStates() {
        return publicStates;
    }

    @Override
    protected void handleGet(RequestContext ctx, Connection psdCon) throws RestException {
        // Exactly one parameter is accepted, matched case-insensitively against PublicJWKS.
        if (getUrlParamCount() == 1) {
            if ("PublicJWKS".equalsIgnoreCase(getUrlParam(0))) {
                result = buildPublicJwks(ctx, psdCon);
            } else {
                throw unknownResource();
            }
        } else {
            throw wrongParamCount();
        }
    }

    @Override
    protected void handlePost(RequestContext ctx, Connection psdCon) throws RestException {
        throw methodNotAllowed();
    }

    @Override
    protected void handleDelete(RequestContext ctx, Connection psdCon) throws RestException {
        throw methodNotAllowed();
    }

    /**
     * Builds {"keys": [jwk]} containing the single server key.
     */
    private static Map<String, Object> buildPublicJwks(RequestContext ctx, Connection psdCon) {
        final Map<String, Object> serverPublicKeyAsJWK = ServerKeys.getPublicJwk();
        final Map<String, Object> jwksAsJsonObj = new HashMap<>();
        jwksAsJsonObj.put("keys",
                Collections.singletonList(serverPublicKeyAsJWK));
        return jwksAsJsonObj;
    }
}
