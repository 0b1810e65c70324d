/*
 * Empty marker interface that declares no methods.
 */
package welroren.secsignerext;

public interface ProcessingMarker {
}
