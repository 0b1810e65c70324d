/*
 * Empty class that declares no fields or methods.
 */
package welroren.secsignerext;

public class ReservedPlaceholder {

}
