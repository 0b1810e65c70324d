/*
 * Adds no members, so all request handling is inherited unchanged from ServerSessionHandler.
 */
package welroren.secsignerext;

public class SecSignDefaultService extends ServerSessionHandler
{
}
