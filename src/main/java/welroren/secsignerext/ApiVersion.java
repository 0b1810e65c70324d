/*
 * Enumerates the two API versions, V1 and V2, without extra data.
 */
package welroren.secsignerext;

public enum ApiVersion {
    V1,
    V2
}
