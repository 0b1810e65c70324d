/*
 * Declares one method through which implementers supply a string array of values.
 */
package welroren.secsignerext;

public interface ValueArrayProvider {
    String[] getValues();
}
