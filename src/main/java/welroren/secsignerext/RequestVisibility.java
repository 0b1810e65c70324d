/*
 * Chooses whether a stored contact request is shown to its requester.
 */
package welroren.secsignerext;

public enum RequestVisibility {
    VISIBILE_TO_REQUESTER, HIDDEN_FROM_REQUESTER
}
