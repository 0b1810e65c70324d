/*
 * Verifies hash signatures sent by POST and returns the verification service's result list under
 * "verifyresult". The handler requires signaturesToVerify and reads an optional includeReports
 * flag. It then sets up verification options for the caller's organisation and ID server. GET and
 * DELETE are rejected.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SignatureVerifyHandler extends RestRequest {

    private static final Set<Integer> POST_METHODS = UPDATE_METHODS;

    /**
     * Returns all allowed Http Requests.
     *
     * @return a set with allowed Http Requests
     */
    @Override
    protected Set<Integer> getAllowedMethods() {
        return (POST_METHODS);
    }

    @Override
    protected void handleRequest(RequestContext restm, Connection pConn) throws SQLException, ServiceException,
            RestException {
        throw methodNotAllowed();
    }

    @Override
    protected void handleUpdate(RequestContext restm, Connection pConn) throws SQLException, ServiceException,
            RestException {
        if (!hasRequestParam("signaturesToVerify")) {
            throw new RestException("Mandatory parameter " + "'"
                    + "signaturesToVerify" + "'"
                    + " is not set.", 400);
        }

        final List<Map<String, Object>> signaturesToVerify = MapUtils.getMapList(getParameters(), "signaturesToVerify");
        Boolean includeReports = false;
        // Boolean.valueOf gives true only for "true" in any letter case, so any other value, or no
        // parameter at all, leaves reports off.
        if (hasRequestParam("includeReports")) {
            includeReports = Boolean.valueOf(getRequestParam("includeReports"));
        }

        result.put("verifyresult", verifySignatures(signaturesToVerify, includeReports, pConn));
    }

    /**
     * Verifies the signatures by using the signature verification service.
     *
     * @param signaturesToVerify The signatures to verify
     * @param includeReport      If true the verification reports are requested.
     * @param pConn              The DB connection
     * @return The result list
     * @throws RestException
     */
    private final List<Map<String, Object>> verifySignatures(List<Map<String, Object>> signaturesToVerify,
                                                             boolean includeReport, Connection pConn) throws RestException {

        // An empty list is rejected before any service is contacted.
        if (signaturesToVerify.isEmpty()) {
            throw new RestException("No signatures found. Verification cannot be started.");
        }

        final VerifyOptions lRequest = new VerifyOptions(getOrgId());

        final String lIdServerUrl = getIdServerUrl(getOrgId(), RequestContext.current(), pConn);
        lRequest.setIdServerUrl(lIdServerUrl);
        lRequest.setReportRequested(includeReport);

        // Grouping of identical hashes and saving of hashes are both switched off for this
        // request.
        lRequest.setGroupIdenticalHashes(false);
        lRequest.setSaveHashes(false);

        try {
            // The maps are converted to SignatureHashes first; a RestException from the service is
            // rethrown as a 500 error with the original as cause.
            final List<Map<String, Object>> verifyResultList
                    = ServiceLocator.getInstance().getService(SignatureVerificationService.class).verifyHashSignatures(SignatureHashes.fromMaps(signaturesToVerify), lRequest);
            return verifyResultList;
        } catch (RestException ex) {
            throw new RestException("Failed to verify the signature.", 500, ex);
        }

    }

    @Override
    protected void handleDelete(RequestContext restm, Connection pConn) throws SQLException, ServiceException,
            RestException {
        throw methodNotAllowed();
    }

}
