package welroren.secsignerext;

/**
 * Marks the client side of a request (the server session, or a schedule or tool stand-in) for
 * services that look up directories on its behalf.
 */
public interface ClientInfo {
}
