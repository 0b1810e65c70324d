/*
 * Exposes a pair of Long ids, one primary and one secondary.
 */
package welroren.secsignerext;

public interface HasIdPair {

    Long getPrimaryId();

    Long getSecondaryId();
}
