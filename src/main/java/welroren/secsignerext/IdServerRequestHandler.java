/*
 * Registers an empty RequestHandler as a synchronous, request-scoped component of the IDSERVER
 * application.
 */
package welroren.secsignerext;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class IdServerRequestHandler implements RequestHandler {
}
