package welroren.secsignerext;

/**
 * Hands the services that create and register soft keys the authentication service of the
 * server's request context (injected as {@link TokenProvider}).
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = true)
public class RequestTokenProvider implements TokenProvider {

    @Override
    public AuthService getSessionToken() {
        return RequestContext.current().getAuthService();
    }
}
