package welroren.secsignerext;

/**
 * Where a login of a source session (type 13) comes from; the session keeps it for the login it
 * serves.
 */
public interface LoginSource {
}
