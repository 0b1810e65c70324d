/*
 * A TextField subtype that adds no members or behaviour of its own.
 */
package welroren.secsignerext;

public class DefaultField extends TextField
{

}
