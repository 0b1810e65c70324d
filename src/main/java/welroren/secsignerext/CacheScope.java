/*
 * Lists the three scopes a cache can be bound to: session, request and server.
 */
package welroren.secsignerext;

public enum CacheScope {
    SESSION,
    REQUEST,
    SERVER
}
