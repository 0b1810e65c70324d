/*
 * A read-only REST resource that lists remote signature provider types for users who have the
 * provider-create right. It loads the types through RemSigProvTypeDao, narrowed when a Creatable
 * parameter is present. Each type becomes a map with default endpoint values for known ids, plus a
 * provider name and icon, and is stored in result under the type's name.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import welroren.secpki.bo.RemSigProvType;

public class RemoteSigProvTypeHandler	extends RestRequest {


	@Override
	protected void handleRequest(RequestContext requestCtx, Connection conn) throws SQLException, RestException {
		
		// The create right is also required here, because these type entries feed provider
		// creation.
		if(!hasDataRight("welroren.secsignid.rest.v1.RemoteSignatureProvider.createRemoteSignatureProvider"))
			throw new RestException("User '"+CurrentUser.getUserName()+"' is not allowed to get types of remote signature provider.", 403);
		
		final RemSigProvType search = new RemSigProvType();
		
		// Without a Creatable parameter the search has no condition, so every type is returned.
		if(hasParams("Creatable")) {
			try {
				search.addCondition("remSigProvTypeId", 11, Long.valueOf(6L));
			} catch (DatabaseException e) {
				// The database error is wrapped with its message and cause kept.
				throw new RestException("Error while fetching all creatable remote signature provider types. Reason: " + e.getLocalizedMessage(), e);
			}			
		}
		
		
		// RemSigProvTypeDao is built with the request context and null, and queries over the
		// connection the caller passes in.
		for(final RemSigProvType remoteSigProvType : new RemSigProvTypeDao(requestCtx, null).findMatching(search, conn)) {
			final Map<String, Object> typeMap = BaseDao.toMap(remoteSigProvType); 
			final int id = remoteSigProvType.getId().intValue();
			
			// Prefills each known type's form with default endpoints; type 7 gets none. An unknown
			// id is logged, but its entry is still returned.
			switch(id) {
			case 1:
				typeMap.put("signmeapiurl", "https://cloud-sp.sign-me.de:443/api/v2");
				typeMap.put("signmeweburl", "https://cloud.sign-me.de/signature/start");
				typeMap.put("prefidentvertype", "FT_E_ID");
				break;

			case 2:
				typeMap.put("signmeapiurl", "https://cloud-ref-sp.sign-me.de:443/api/v2");
				typeMap.put("signmeweburl", "https://cloud-ref.sign-me.de/signature/start");
				typeMap.put("prefidentvertype", "FT_E_ID");
				break;
				
			case 3:
				typeMap.put("signurl", "https://ais.swisscom.com/AIS-Server/rs/v1.0/sign");
				typeMap.put("pendingurl", "https://ais.swisscom.com/AIS-Server/rs/v1.0/pending");
				typeMap.put("verifyevidenceurl", "https://ras.scapp.swisscom.com/api/evidences/verify");
				typeMap.put("mabwellknownurl", "https://auth.trustservices.swisscom.com/auth/realms/broker/.well-known/openid-configuration");
				break;
				
			case 4:
				typeMap.put("signurl", "https://ais.swisscom.com/AIS-Server/rs/v1.0/sign");
				typeMap.put("pendingurl", "https://ais.swisscom.com/AIS-Server/rs/v1.0/pending");
				typeMap.put("verifyevidenceurl", "https://ras.scapp.swisscom.com/api/evidences/verify");
				typeMap.put("oauthtokenurl", "https://ras-idp-dev.scapp.swisscom.com/oauth/token");
				typeMap.put("getidentprvidrsurl", "https://miss-backend-api-dev.scapp.swisscom.com/api/providers");
				typeMap.put("startidenturl", "https://miss-backend-api-dev.scapp.swisscom.com/api/providers/");
				typeMap.put("identstatusurl", "https://miss-backend-api-dev.scapp.swisscom.com/api/identifications/");
				break;
				
			case 7:
				break;
				
			default:
				Logger.logWarning("Attributes of unknown remote signature provider type " + id + " queried.");
			}
			
			// Added for every type, known or not; an unknown id gets an empty icon name from
			// getProviderIcon.
			typeMap.put("remsigtype", RemSigProvTypeDao.getProviderName(remoteSigProvType.getId()));
			typeMap.put("remotesigprov-icon", RemoteSigProvHandler.getProviderIcon(id));
			// Keyed by type name, so two types with the same name would leave only the last one.
			result.put(remoteSigProvType.getName(), typeMap);
		}
	}


	@Override
	protected void handleUpdate(RequestContext requestCtx, Connection conn) throws RestException {
		throw methodNotAllowed();
	}


	@Override
	protected void handleDelete(RequestContext requestCtx, Connection conn) throws RestException {
		throw methodNotAllowed();
	}


	/**
	 * Only reads; update and delete already throw methodNotAllowed.
	 */
	private static final Set<Integer> readOnlyMethods = READ_METHODS;

	@Override
	protected Set<Integer> getAllowedMethods() {
		return readOnlyMethods;
	}

}
