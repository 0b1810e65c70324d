/*
 * Class with no members, whose only content is its component annotation.
 */
package welroren.secsignerext;

@ServiceComponent (type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class SecSignIdRequestConfig
{
}
