/*
 * Serves cryptographic algorithm records. A GET without parameters lists every record keyed by its
 * id, and a GET with an id returns one record. An update with an id and a JSON body changes
 * suitability dates. Each path first checks its own data right and answers 403 if it is missing.
 * Reads and writes go through CryptoAlgDao on the given connection, and the data lands in the
 * inherited result map. getEmptyHtml later renders that map as a list or details page, using the
 * same parameter test as handleRequest. Deletes are refused.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import welroren.dave.bo.CryptoAlg;

/**
 * Handles REST requests to list, show and update the known cryptographic
 * algorithms at OID level.
 */
public class CryptoAlgRestHandler
extends AbstractCertRegistryHandler{

	@Override
	protected void handleRequest( final RequestContext requestContext,
			final Connection connection )
					throws SQLException, ServiceException, RestException{
		if(hasUrlParams()){
			// The first URL parameter is read as a Long id and picks the single record to show.
			result = getCryptoAlgDetails(getLongParam(0), requestContext, connection);
		}else{
			result = listCryptoAlgs(requestContext, connection);
		}
	}

	private final Map<String,Object> listCryptoAlgs( final RequestContext requestContext,
			final Connection connection ) throws SQLException, RestException{
		final String rightId = "welroren.secsignid.rest.certocsp.v1.CryptographicAlgorithm.getCryptoAlgList";
		if(hasDataRight(rightId)){
			final Map<String,Object> restRspMap = new HashMap<>();

			//return all known cryptographic algorithms by default:
			final CryptoAlgDao dao = new CryptoAlgDao(requestContext, getRequestContext());
			// Each record becomes a nested map keyed by the string form of its id, e.g. id 7 is
			// stored under "7"; two records with the same id would leave only the later one.
			final CryptoAlg[] algorithms = dao.findAll(connection).toArray(new CryptoAlg[0]);
			for(final CryptoAlg nxtAlgBo : algorithms){
				final Map<String,Object> algMap = toCryptoAlgMap(nxtAlgBo);
				restRspMap.put(String.valueOf(nxtAlgBo.getId()), algMap);
			}
			return restRspMap;
		}else{
			throw new RestException("User '" + this.serverSession.getUserName()
			+ "' is not allowed to get list of known cryptographic algorithms.", 403);
		}
	}

	private final Map<String,Object> getCryptoAlgDetails( final Long cryptoAlgId,
			final RequestContext requestContext,
			final Connection connection )
					throws SQLException, ServiceException, RestException{
		final String rightId = "welroren.secsignid.rest.certocsp.v1.CryptographicAlgorithm.getCryptoAlgDetails";
		if(hasDataRight(rightId)){
			final HashMap<String, Object> restRspMap = new HashMap<>();

			final CryptoAlgDao dao = new CryptoAlgDao(requestContext, getRequestContext());
			final CryptoAlg cryptoAlg
			= dao.findById(cryptoAlgId, connection);

			// An unknown id is not an error: the empty map is returned, so the client gets an
			// empty object.
			if(cryptoAlg != null){
				return toCryptoAlgMap(cryptoAlg);
			}

			return restRspMap;
		}else{
			throw new RestException("User '" + this.serverSession.getUserName()
			+ "' is not allowed to get details of known cryptographic algorithms.", 403);
		}
	}

	@Override
	protected void handleUpdate( final RequestContext requestContext,
			final Connection connection )
					throws SQLException, ServiceException, RestException{
		// An update needs the record id in the URL; without it the request fails with a wrong
		// parameter count.
		if(! hasUrlParams()){
			throw wrongParameterCount();
		}
		final Long cryptoAlgId = getLongParam(0);

		// check for the update parameter
		final JsonObject jsonBody = getRequest().getJsonBody();
		if(jsonBody != null){
			final String update = jsonBody.getString("update");
			// Only the value "suitability" triggers work; a missing body, a missing key or any
			// other value finishes without changes.
			if("suitability".equals(update)){
				updateSuitability(cryptoAlgId, requestContext, connection);
			}
		}
	}

	@Override
	protected void handleDelete( final RequestContext requestContext,
			final Connection connection ) throws RestException{
		// deleting cryptographic algorithms is not allowed
		throw methodNotAllowed();
	}

	/**
	 * Builds two business objects: updateCryptoAlg carries only the fields the body supplies, and
	 * oldCryptoAlg holds just the id that updateMatching uses as its match criterion.
	 */
	private final void updateSuitability( final Long cryptoAlgId,
			final RequestContext requestContext,
			final Connection connection )
					throws SQLException, ServiceException, RestException{
		final String rightId
		= "welroren.secsignid.rest.certocsp.v1.CryptographicAlgorithm.updateCryptoAlgorithm";
		if(! hasDataRight(rightId)){
			throw new RestException("User '" + this.serverSession.getUserName()
			+ "' is not allowed to update cryptographic algorithm.", 403);
		}

		// The body is read again here; handleUpdate calls this method only after finding it
		// non-null.
		final JsonObject jsonBody = getRequest().getJsonBody();
		final CryptoAlg updateCryptoAlg = new CryptoAlg();// business object containing the requested changes
		final CryptoAlg oldCryptoAlg = new CryptoAlg();// business object identifying the record to be modified
		oldCryptoAlg.setId(cryptoAlgId);

		// check if any update requested (if no attributes are defined its update should not happen at all)
		boolean updateRequested = false;

		// evidenceValueUntil
		final String evidenceValueUntil = jsonBody.getString("evidenceValueUntil");
		// Each of the three dates is optional, but a present value that fails to parse stops the
		// whole update with 400 before anything is written.
		if(evidenceValueUntil != null){
			final Date evidenceValueDate;
			try{
				evidenceValueDate = parseBirthDate(evidenceValueUntil);
			}catch(final ParseException e){
				throw new RestException("Could not parse the specified suitability date evidenceValueUntil: "
						+ e.getMessage(), 400, e);
			}
			updateRequested = true;
			updateCryptoAlg.setEvidenceValueUntil(evidenceValueDate);
		}

		// toBeUsedUntil
		final String toBeUsedUntil = jsonBody.getString("toBeUsedUntil");
		if(toBeUsedUntil != null){
			final Date toBeUsedUntilDate;
			try{
				toBeUsedUntilDate = parseBirthDate(toBeUsedUntil);
			}catch(final ParseException e){
				throw new RestException("Could not parse the specified suitability date toBeUsedUntil: "
						+ e.getMessage(), 400, e);
			}
			updateRequested = true;
			updateCryptoAlg.setToBeUsedUntil(toBeUsedUntilDate);
		}

		// toBeUsedUntilTrSrv
		final String toBeUsedUntilTrSrv = jsonBody.getString("toBeUsedUntilTrSrv");
		if(toBeUsedUntilTrSrv != null){
			final Date toBeUsedUntilTrSrvDate;
			try{
				toBeUsedUntilTrSrvDate = parseBirthDate(toBeUsedUntilTrSrv);
			}catch(final ParseException e){
				throw new RestException("Could not parse the specified suitability date toBeUsedUntilTrSrv: "
						+ e.getMessage(), 400, e);
			}
			updateRequested = true;
			updateCryptoAlg.setToBeUsedUntilTrSrv(toBeUsedUntilTrSrvDate);
		}

		// update the cryptographic algorithm if requested
		if(updateRequested){
			final CryptoAlgDao updateDao = new CryptoAlgDao(requestContext, getRequestContext());
			try{
				updateDao.updateMatching(updateCryptoAlg, oldCryptoAlg, connection);
			}catch(final DatabaseException e){
				// Database failures become 500, while the parse failures above stay 400.
				throw new RestException("Could not update the suitability date: "
						+ e.getMessage(), 500, e);
			}
		}
	}


	/**
	 * Every method is allowed at this level, but handleDelete still refuses deletes itself.
	 */
	private static final Set<Integer> FULL_METHODS = ALL_METHODS;

	@Override
	protected Set<Integer> getAllowedMethods(){
		return FULL_METHODS;
	}

	@Override
	public StringBuilder getEmptyHtml(){
		// Uses the same test as handleRequest, so the page matches the map that was built: details
		// for an id, the list otherwise.
		if(hasUrlParams()){
			return buildDetailsView();
		}else{
			return buildListView();
		}
	}


	/**
	 * prepares the html for the list view of the cryptographic algorithms
	 */
	private final StringBuilder buildListView(){
		final StringBuilder html = renderListView("cryptoalg");
		final StringBuilder subtemplateHtml = getPattern("pattern/pattern_cryptoalg_listitem.html");
		// Rows are ordered by each record's oidstr value, not by the id keys of the map.
		for(final String nextKey : sortedKeys(result, "oidstr")){
			// show a line for the record of each cryptographic algorithm
			@SuppressWarnings("unchecked")
			final Map<String,Object> algMap = (Map<String,Object>)result.get(nextKey);
			// Converts one record to strings, naming its three time keys for toStringMapWithKeys;
			// the result fills the patterns of this row.
			final Map<String,String> stringMap
			= toStringMapWithKeys(algMap, new String[]{
					"toBeUsedUntilTime",
					"toBeUsedUntilTrSrvTime",
					"evidenceValueUntilTime"
			});
			// A fresh copy per row keeps the shared item pattern unchanged for the next record.
			final StringBuilder nextListItem = new StringBuilder(subtemplateHtml);
			StringUtil.replacePatterns(nextListItem, stringMap);
			html.append(nextListItem);
		}
		// and add the ending of the listview
		html.append(getPattern("pattern/pattern_listview_end.html"));

		return html;
	}

	private final StringBuilder buildDetailsView(){
		final StringBuilder html = getPattern("pattern/pattern_cryptoalg_details.html");
		// Fills the details pattern directly from the single-record map built by
		// getCryptoAlgDetails.
		StringUtil.replacePatterns(html, toStringMap(result));
		return html;
	}


}
