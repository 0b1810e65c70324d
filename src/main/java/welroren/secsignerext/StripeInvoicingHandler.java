/*
 * Produces Stripe export files for download on reads, gated by the transactions data right. With
 * exactly one URL parameter and both "begin" and "end" dates parsed, "getinvoices" builds an
 * invoicing export and "getpayments" builds a payments export from numeric accounting fields, each
 * put under "download". Any other parameter count or command leaves result empty, and getEmptyHtml
 * returns the plain page pattern.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.Set;

public class StripeInvoicingHandler extends RestRequest {

	private static final Set<Integer> ALLOWED_READ_METHODS = READ_METHODS;

	@Override
	protected Set<Integer> getAllowedMethods() {
		return ALLOWED_READ_METHODS;
	}

	@Override
	protected void handleRequest(RequestContext aReq, Connection aConn) throws SQLException, ServiceException, RestException {
		final String dr = "welroren.secsignid.rest.v2.StripeTransaction.getTransactions";
		if (!hasDataRight(dr)) { throw new RestException("User is not allowed to get Stripe invoicing data", 403); }

		if (getParamCount() == 1) {
			final Date begin, end;
			try {
				final String beginStr = getStringFirst("begin");
				begin = DateUtils.parseDate(beginStr);
				final String endStr = getStringFirst("end");
				end = DateUtils.parseDate(endStr);
			}
			catch (ParseException e) {
				throw new RestException("Can't parse dates", 400, e);
			}

			// A null from parseDate also gives 400, so both dates are set before any export is
			// built.
			if (begin == null || end == null) { throw new RestException("Can't parse the dates", 400); }

			if ("getinvoices".equalsIgnoreCase(getParamAt(0))) {
				// Only an explicit true limits the export to paid invoices; a missing flag counts
				// as false.
				final StreamedFile download = StripeExportBuilder.createInvoicingExport(begin, end, Boolean.TRUE.equals(getBooleanFirst("getonlypaidinvoices")), getOrgId());
				result.put("download", download);
			}
			else if ("getpayments".equalsIgnoreCase(getParamAt(0))) {
				// Each numeric field is unboxed with intValue(), so this export needs all seven
				// integer fields present.
				final StreamedFile download = StripeExportBuilder.createPaymentsExport(begin, end, getIntegerFirst("beraternummer").intValue(), getIntegerFirst("mandantennummer").intValue(),
						getIntegerFirst("sachkontenlaenge").intValue(), getIntegerFirst("clearingkonto").intValue(), getIntegerFirst("bankkonto").intValue(),
						getIntegerFirst("gebuehrenkonto").intValue(), getIntegerFirst("erloesekonto").intValue(), getStringFirst("buschluessel"), getOrgId());
				result.put("download", download);
			}
		}
	}

	@Override
	protected void handleUpdate(RequestContext aReq, Connection aConn) throws SQLException, ServiceException, RestException {
		throw methodNotAllowed();
	}

	@Override
	protected void handleDelete(RequestContext aReq, Connection aConn) throws SQLException, ServiceException, RestException {
		throw methodNotAllowed();
	}

	@Override
	public StringBuilder getEmptyHtml() {
		return getPattern("pattern/pattern_stripeinvoicing.html");
	}
}
