/*
 * Static helpers that name the dashboard login and logout paths, recognise dashboard request paths
 * and create the login, logout and error page handlers for a request.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.HashSet;

public final class LoginRequestFactory {

  private static final String DASHBOARD_LOGIN_PATH = "/rest/login/v1/DashboardLogin";
  private static final String DASHBOARD_LOGOUT_PATH = "/rest/login/v1/DashboardLogout";

  /**
   * Both the /rest/v1 and the /rest/login/v1 forms of login and logout are recognised; the set is
   * filled once when the class loads.
   */
  private static final HashSet<String> loginPaths = new HashSet<>();
  static {
    loginPaths.add("/rest/v1/DashboardLogin");
    loginPaths.add("/rest/v1/DashboardLogout");
    loginPaths.add("/rest/login/v1/DashboardLogin");
    loginPaths.add("/rest/login/v1/DashboardLogout");
  }

  public static String getLoginPath() {
    return DASHBOARD_LOGIN_PATH;
  }

  /**
   * Where an onboarding link with its one-time password leads: the login page, which runs the
   * onboarding step of the login session.
   */
  public static String getOnboardingPath() {
    return DASHBOARD_LOGIN_PATH;
  }

  public static String getLogoutPath() {
    return DASHBOARD_LOGOUT_PATH;
  }

  public static LoginPage createLoginHandler(final SecSignIdWebServerRequest webRequest, final Connection dbCon) {
    return new LoginErrorPage(webRequest, dbCon);
  }

  public static LoginPage createLogoutHandler(final SecSignIdWebServerRequest webRequest, final Connection dbCon) {
    return new LogoutPage(webRequest, dbCon);
  }

  /**
   * Exact string match: a path with a query string or a trailing slash is not recognised, and null
   * gives false.
   */
  public static boolean isDashboardPath(final String requestUri) {
    return loginPaths.contains(requestUri);
  }

  /**
   * Checks run in order. Signature-portal sessions or pages get the signature portal error page,
   * and portal sessions or pages get the dashboard one. Sessions that ask for a session error page
   * get an ErrorPageBase, and anything else gets the plain ErrorPage. The request's page class
   * decides only when there is no session; for example, a PortalExternalPage without a session
   * gets a DashboardErrorPage.
   */
  public static LoginPage createErrorHandler(final int statusCode, final SecSignIdWebServerRequest webRequest, final Throwable e, final Connection dbCon) {
    final ServerSession serverSession = webRequest.getServerSession();
    if (serverSession instanceof ExternalSignatureSession || (serverSession == null && (webRequest instanceof ExternalSignaturePage))) {
      return new SignaturePortalErrorPage(webRequest, e, dbCon);
    }
    else if (serverSession instanceof PortalSession || (serverSession == null && (webRequest instanceof PortalExternalPage))) {
      return new DashboardErrorPage(webRequest, e, dbCon);
    }
    else if (serverSession != null && serverSession.usesSessionErrorPage()) {
      return new ErrorPageBase(webRequest, statusCode, e, dbCon);
    }
    return new ErrorPage(webRequest, statusCode, e, dbCon);
  }
}
