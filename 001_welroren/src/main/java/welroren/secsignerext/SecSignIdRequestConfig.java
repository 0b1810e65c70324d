package welroren.secsignerext;

/**
 * Request-scoped with caching off. The class declares no members.
 */
@ComponentRole (applicationType = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, caching = false)
public class SecSignIdRequestConfig
{
}
