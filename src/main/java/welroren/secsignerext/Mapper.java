/*
 * Declares a two-parameter generic type with no methods.
 */
package welroren.secsignerext;

public interface Mapper<T, P> {
}
