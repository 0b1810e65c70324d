/*
 * Enum with two constants, INPUT and OUTPUT, naming a direction.
 */
package welroren.secsignerext;

public enum IoDirection {
	INPUT,
	OUTPUT,
}
