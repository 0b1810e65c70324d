package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import welroren.dave.bo.CertOcspResp;
import welroren.dave.bo.UsrCrtNameAttr;

/**
 * Base of the REST handlers of the certificate and OCSP response registry: CRL generation,
 * timestamps over registry entries, crypto algorithms and certificate name attributes.
 * <p>
 * A registry entry is named by its serial number and issuer ID joined with '_', e.g. "1f3a_12".
 */
public abstract class AbstractCertRegistryHandler extends RestRequest {

	private static final char ID_SEPARATOR = '_';

	/** The log the registry handlers write to. */
	protected final Logger logger = Logger.getInstance();

	/** The attributes of a certificate name attribute by lower-case name. */
	protected static Map<String, Object> toNameAttrMap(UsrCrtNameAttr attribute) {
		return toBaseMap(attribute);
	}

	/** The name of a registry entry: serial number and issuer ID. */
	protected static String toCertOcspRespId(CertOcspResp entry) {
		return entry.getSerialNumber() + ID_SEPARATOR + entry.getIssuerId();
	}

	/**
	 * The pattern finding the registry entry of this name.
	 *
	 * @throws ServiceException when the name is no serial number and issuer ID.
	 */
	protected static CertOcspResp findCertOcspResp(String certOcspRespId) throws ServiceException {
		final int split = null == certOcspRespId ? -1 : certOcspRespId.lastIndexOf(ID_SEPARATOR);
		if (split < 1 || split == certOcspRespId.length() - 1) {
			throw new ServiceException(400, "The registry entry ID '" + certOcspRespId
					+ "' is not of the form <serial number>" + ID_SEPARATOR + "<issuer ID>");
		}
		final CertOcspResp pattern = new CertOcspResp();
		pattern.setSerialNumber(certOcspRespId.substring(0, split));
		try {
			pattern.setIssuerId(Long.valueOf(certOcspRespId.substring(split + 1)));
		} catch (NumberFormatException e) {
			throw new ServiceException(400, "The issuer ID in the registry entry ID '" + certOcspRespId + "' is not a number", e);
		}
		return pattern;
	}

	/**
	 * The names of the registry entries matching the query of the request: its parameters
	 * "issuerid" and "serialnumber" narrow the entries, without them all entries match.
	 */
	protected String[] buildCertIdList(IncomingHttpRequest request, Connection connection) throws SQLException {
		final CertOcspResp pattern = new CertOcspResp();
		final String issuerId = request.getStringParam("issuerid");
		if (null != issuerId && !issuerId.isEmpty()) {
			pattern.setIssuerId(Long.valueOf(issuerId));
		}
		final String serialNumber = request.getStringParam("serialnumber");
		if (null != serialNumber && !serialNumber.isEmpty()) {
			pattern.setSerialNumber(serialNumber);
		}
		final List<CertOcspResp> entries = new CertOcspRespDao(RequestContext.current(), null).findMatching(pattern, connection);
		final String[] ids = new String[entries.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = toCertOcspRespId(entries.get(i));
		}
		return ids;
	}
}
