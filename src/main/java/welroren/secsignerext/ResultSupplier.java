/*
 * A single-method interface, usable as a lambda, that creates a License.
 */
package welroren.secsignerext;

@FunctionalInterface
public interface ResultSupplier {
    License createResult();
}
