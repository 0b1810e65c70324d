/*
 * Lifetime choices for a ServiceComponent; REQUEST is the annotation default.
 */
package welroren.secsignerext;

public enum ServiceScope {

    STATELESS,
    REQUEST;
}
