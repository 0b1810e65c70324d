/*
 * Drives a ticket-based flow that locks a SecSign ID for good. The first URL parameter selects the
 * step. On a read, "Lock" with a non-empty ticket "V" only validates the ticket, and
 * "EmailConfirmation" passes the ticket to the email confirmation. On an update, "Lock" locks the
 * ID when both the ID and the ticket are present: the ticket is checked in final mode, then the ID
 * is looked up and lockIrrevocably is called. When either is missing, the update asks the auth
 * service to send a lock ticket instead. Auth failures are mapped to RestException result codes,
 * and createHandler routes "EmailConfirmation" to a ConfirmEmailPage.
 */
package welroren.secsignerext;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.SecSignID;

public class SecSignIdLockPage extends RestRequest implements OtpCapable {

	public SecSignIdLockPage() {
	}

	@Override
	protected void handleRequest(final RequestContext requestContext, final Connection con)
			throws RestException, ServiceException {
		
		// The step comes from the first URL parameter, and a missing step is reported as an
		// unknown parameter.
		final String step = getParamAt(0);
		if (step == null) {
			throw unknownParameter();
		} else if (step.equals("Lock")) {
			String earlySecSignId = getStringParam("SecSignId");
			String lockTicket = getStringParam("V");
			// An empty ticket skips the check entirely, so the read returns without error and
			// leaves result untouched.
			if (StringUtil.isNotEmpty(lockTicket)) {
				checkLockTicket(earlySecSignId, lockTicket, requestContext, con);
			}
		} else if (step.equals("EmailConfirmation")) {
			String lockTicket = getStringParam("V");
			if (StringUtil.isNotEmpty(lockTicket)) {
				sendEmailConfirmation(lockTicket, requestContext, con);
			}
		} else {
			throw unknownParameter();
		}
	}
	
	/**
	 * The value handed in as emailAddress is the "V" ticket taken from the request. An
	 * EmailPatternException becomes an HTTP 500 that carries its message.
	 */
	private final void sendEmailConfirmation(final String emailAddress, final RequestContext requestContext, final Connection con)
			throws ServiceException, RestException {
		
		final AuthService authService = getAuthService();
		try {
			authService.confirmEmail(emailAddress, getOrgId3(),
					getClientInfo(), getRequest().getRemoteAddress(), null, con);
		} catch (EmailPatternException e) {
			throw new RestException("Could not check email confirmation ticket: " + e.getMessage(),
							HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	@Override
	protected void handleUpdate(final RequestContext requestContext, final Connection con) throws RestException {
		// An update whose step is not "Lock" raises an unknown-parameter error.
		final String step = getParamAt(0);
		if (step == null) {
			throw unknownParameter();
		} else if (step.equals("Lock")) {
			String earlySecSignId = getStringParam("SecSignId");
			String lockTicket = getStringParam("V");
	
			// The lock needs both values. If either is empty, a ticket is sent instead, even when
			// the SecSign ID itself is empty.
			if (StringUtil.isNotEmpty(earlySecSignId) && StringUtil.isNotEmpty(lockTicket)) {
				this.result = this.lockSecSignId(earlySecSignId, lockTicket, requestContext, con);
			} else {
				this.result = this.sendLockTicket(earlySecSignId, requestContext, con);
			}
		} else {
			throw unknownParameter();
		}
	}

	@Override
	protected void handleDelete(final RequestContext requestContext, final Connection con)
			throws RestException {
		
		throw methodNotAllowed();
	}
	
	private final Map<String, Object> lockSecSignId(final String earlySecSignId, final String authHash,
			final RequestContext requestContext, final Connection con) throws RestException {
		
		final AuthService authService = getAuthService();
		try {
			// The true flag makes this the final check. If it fails, the lookup and the lock below
			// never run.
			authService.checkLockTicket(earlySecSignId, getOrgId3(), authHash, true);
		} catch (final EmailPatternException dpe) {
			Logger.logStackTraceWithMessage(dpe, "Final lock ticket check failed for SecSignID '"
					+ earlySecSignId + "'");
			
			// Error code 6 maps to result code 6000002 and every other code to 6000001. Exceptions
			// of any other kind, caught below, also map to 6000001.
			int resultCode = dpe.getErrorCode() == 6 ? 6000002 : 6000001;
			throw new RestException(dpe.getMessage(), resultCode, dpe);
		} catch (Exception e) {
			Logger.logError("Final lock ticket check failed for SecSignID '"
					+ earlySecSignId + "'");
			throw new RestException(e.getMessage(), 6000001, e);
		}
		
		// This second block covers both the lookup and the lock, and any failure in it is wrapped
		// without a specific result code.
		try {
			final SecSignID mobSsid = authService.findSecSignId(earlySecSignId, getOrgId3(), true, con);
			getSecSignIdService().lockIrrevocably(mobSsid, null, null, null, null, getRequest().getRemoteAddress(),
					getClientInfo().getUserAgent(), con);

			// The catalog message gets the SecSign ID as its only argument.
			addMessage(ErrorCatalog.getMessage(getLanguageCode(), 50006000,
						new String[] { earlySecSignId }));
	
			Logger.logInfo("SecSign ID '" + earlySecSignId
					+ "' has been locked irrecoverably!");
			
			// On success the result is the single entry "locked" mapped to true.
			return Collections.singletonMap("locked", Boolean.TRUE);
		} catch (final Exception ssie) {
			Logger.logError("Could not lock SecSignID '" + earlySecSignId + "'");
			throw new RestException(ssie.getMessage(), ssie);
		}
	}
	
	private final void checkLockTicket(final String earlySecSignId, final String authHash,
			final RequestContext requestContext, final Connection con) throws RestException {
		
		final AuthService authService = getAuthService();
		try {
			// The false flag only validates the ticket here; nothing is locked on this path.
			authService.checkLockTicket(earlySecSignId, getOrgId3(), authHash, false);
			
			return;
		} catch (final EmailPatternException dpe) {
			Logger.logStackTraceWithMessage(dpe, "Lock ticket check failed for SecSignID '"
					+ earlySecSignId + "'");
			int resultCode = dpe.getErrorCode() == 6 ? 6000002 : 6000001;
			throw new RestException(dpe.getMessage(), resultCode, dpe);
		} catch (Exception e) {
			Logger.logError("Lock ticket check failed for SecSignID '"
					+ earlySecSignId + "'");
			throw new RestException(e.getMessage(), 6000001, e);
		}
	}
	
	/**
	 * The method returns this.result, which it never changes, so handleUpdate assigns result to
	 * the value it already had.
	 */
	private final Map<String, Object> sendLockTicket(final String earlySecSignId,
			final RequestContext requestContext, final Connection con) throws RestException {
		
		final AuthService authService = getAuthService();
		try {
			authService.sendLockTicket(earlySecSignId, getOrgId3(), getClientInfo(), getRequest().getRemoteAddress(), con);
		} catch (final EmailPatternException dpe) {
			// Error code 2 maps to result 2000000 and 16 to 2000008. Code 17 maps to 6500000 and
			// passes the SecSign ID as a message argument. Any other code becomes HTTP 500.
			switch (dpe.getErrorCode()) {
				case 2 : {
					throw new RestException("Cannot send mail with lock ticket to lock SecSign ID: "
							+ dpe.getMessage(), 2000000, dpe);
				}
				case 16 : {
					throw new RestException("Cannot send mail with lock ticket to lock SecSign ID: "
							+ dpe.getMessage(), 2000008, dpe);
				}
				case 17 : {
					throw new RestException("Cannot send mail with lock ticket to lock SecSign ID: "
							+ dpe.getMessage(), 6500000, new String[] { earlySecSignId }, dpe);
				}
				default : {
					throw new RestException("Cannot send mail with lock ticket to lock SecSign ID: "
							+ dpe.getMessage(), HttpURLConnection.HTTP_INTERNAL_ERROR, dpe);
				}
			}
		} catch (ServiceException se) {
			// A ServiceException from sending the ticket becomes an HTTP 500 that carries its
			// message.
			throw new RestException("Cannot send mail with lock ticket to lock SecSign ID: "
					+ se.getMessage(), HttpURLConnection.HTTP_INTERNAL_ERROR, se);
		}
		
		return this.result;
	}
	
	private static final Set<Integer> REQUEST_AND_UPDATE_METHODS = READ_UPDATE_METHODS;

	@Override
	protected Set<Integer> getAllowedMethods() {
		return REQUEST_AND_UPDATE_METHODS;
	}
	
	@Override
	public HtmlPage createHandler(final Connection con) {
		// Here the first URL parameter is the step name, even though the variable calls it a
		// SecSign ID.
		final String earlySecSignId = getParamAt(0);
		
		// The confirmation step gets its own page built from this request; every other step uses
		// the default handler.
		if ("EmailConfirmation".equals(earlySecSignId)) {
			return new ConfirmEmailPage(this);
		} else {
			return super.createHandler(con);
		}
	}
}
