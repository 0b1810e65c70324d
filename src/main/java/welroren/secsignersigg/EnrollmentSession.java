package welroren.secsignersigg;

import java.net.InetAddress;
import java.sql.Connection;
import java.util.Map;

import welroren.secsignerext.LoginMethod;
import welroren.secsignerext.OnboardingHandler;
import welroren.secsignerext.RequestContext;
import welroren.secsignerext.RestException;
import welroren.secsignerext.RestRequest;

/**
 * Login session of a user who enrols: a chosen method that is not set up yet is set up right away
 * (onboarding step) instead of after a login with another method.
 */
public class EnrollmentSession extends OnboardingHandler {

	private SessionState startState = SessionState.LOGIN;
	private LoginMethod method;

	public EnrollmentSession(String hostname, String loginIdentifier, InetAddress clientAddress, String clientHost, Long orgId) {
		super(hostname, loginIdentifier, clientAddress, clientHost, orgId);
	}

	/** The next continueLogin sets up the method. */
	public void startOnboarding(LoginMethod method) {
		this.method = method;
		this.startState = SessionState.ONBOARDING;
	}

	/** The next continueLogin logs in with the (set-up) method. */
	public void setLoginMethod(LoginMethod method) {
		this.method = method;
		this.startState = SessionState.LOGIN;
	}

	public Map<String, Object> continueLogin(RestRequest page, RequestContext ctx, Connection con) throws RestException {
		return startSession(startState, method, null, page, ctx, con);
	}
}
