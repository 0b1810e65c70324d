package welroren.secsignerext;

/**
 * Request-scoped ID server handler, registered disabled, with no members.
 */
@ServerComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, enabled = false)
public class IdServerRequestHandler implements RequestHandler {
}
