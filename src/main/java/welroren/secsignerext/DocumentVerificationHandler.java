/*
 * Verifies a batch of hash and signature pairs sent as an update with the single URL parameter
 * Verify, and returns the results under the result key verifyresult. Reads and deletes throw
 * method-not-allowed. handleUpdate checks the parameter shape, the required right and the
 * signaturesToVerify body. verifySignatures then builds VerifyOptions scoped to the organisation
 * and passes the converted hashes to the SignatureVerificationService it gets from the
 * ServiceLocator.
 */
package welroren.secsignerext;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * This class is NOT a workflow portfolio processor.
 */
public class DocumentVerificationHandler extends WorkflowSignatureBase {

	/** POST only. */
	private final Set<Integer> postOnlyMethods = Set.of(3);

	@Override
	protected Set<Integer> getAllowedMethods() {
		
		return this.postOnlyMethods;
	}
	
	@Override
	protected void handleRequest(final RequestContext reqCtxt, final Connection conn) throws SQLException, ServiceException, RestException {

		throw methodNotAllowed();
	}

	@Override
	protected void handleUpdate(final RequestContext reqCtxt, final Connection conn) throws SQLException, ServiceException, RestException {
		
		// Exactly one URL parameter is accepted, and it must be Verify; any other count or name
		// throws before any right is checked.
		if(getParamCount() == 1) {

			if(hasParams("Verify")) {
				
				requireRight("welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentVerificationDetails");
				
				List<Map<String, Object>> signatures = MapUtils.getList(getParameters(), "signaturesToVerify");
				if (signatures == null) {
					throw new RestException("Mandatory parameter 'signaturesToVerify' not found in request.", 400);
				}
				
				// Boolean.parseBoolean gives false when includeReports is absent or is anything
				// other than "true" in any case, so reports are requested only on an explicit
				// true.
				boolean includeReports = Boolean.parseBoolean(getRequestParam("includeReports"));
				
				this.result.put("verifyresult", verifySignatures(signatures, includeReports, conn));
				
			} else {
			
				throw unknownParameter();
			}

		} else {
			
			throw wrongParameterCount();
		}

	
	}
	
	/**
	 * <code>null</code> and empty lists are rejected.
	 * 
	 */
	private final List<Map<String, Object>> verifySignatures(@NotNull final List<Map<String, Object>> signatures, final boolean includeReports, final Connection conn) throws RestException {
		
		// handleUpdate already rejects a null list with a 400, so this check only matters for
		// other callers.
		Objects.requireNonNull(signatures, "Cannot verify batch of signatures. Map with hash signature pairs is null.");
		
		if(signatures.isEmpty()) {
			
			throw new RestException("No signatures found. Verification cannot be started.", HttpURLConnection.HTTP_BAD_REQUEST);
		}
		
		VerifyOptions verifyOptions = new VerifyOptions(getOrgId());
		
		verifyOptions.setReportLanguage(getLanguageCode());
		verifyOptions.setReportRequested(includeReports);
		// A trusted CA is always required and caching is always off, whatever the request
		// contains; only the report flag and the language vary per call.
		verifyOptions.setRequireTrustedCa(true);
		verifyOptions.setCacheEnabled(false);
		
		SignatureVerificationService verificationService = ServiceLocator.getInstance().getService(SignatureVerificationService.class);
		
		return verificationService.verifyHashSignatures(SignatureHashes.fromMaps(signatures), verifyOptions);
	}

	@Override
	protected void handleDelete(final RequestContext reqCtxt, final Connection conn) throws SQLException, ServiceException, RestException {
		
		throw methodNotAllowed();
	}
}
