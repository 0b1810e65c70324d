/*
 * Declares no members, so implementing it adds no methods or behavior.
 */
package welroren.secsignerext;

public interface SecSignIdMarker
{
}
