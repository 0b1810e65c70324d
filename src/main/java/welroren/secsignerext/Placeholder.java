/*
 * Empty public class with no fields, no declared constructors and no methods.
 */
package welroren.secsignerext;

public class Placeholder {

}
