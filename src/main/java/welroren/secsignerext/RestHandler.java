package welroren.secsignerext;

import java.util.Set;

/**
 * A REST resource: its name and path, and the sets of HTTP methods a resource allows, as
 * IncomingHttpRequest's method codes (1 GET, 2 HEAD, 3 POST, 4 PUT, 5 DELETE, 6 OPTIONS, 7 PATCH). Reads
 * (GET, HEAD) go to handleRequest, updates (POST, PUT, PATCH) to handleUpdate, DELETE to
 * handleDelete.
 */
public interface RestHandler {

    Set<Integer> READ_METHODS = Set.of(1, 2);
    Set<Integer> UPDATE_METHODS = Set.of(3, 4, 7);
    Set<Integer> READ_UPDATE_METHODS = Set.of(1, 2, 3, 4, 7);
    Set<Integer> READ_DELETE_METHODS = Set.of(1, 2, 5);
    Set<Integer> UPDATE_DELETE_METHODS = Set.of(3, 4, 5, 7);
    Set<Integer> ALL_METHODS = Set.of(1, 2, 3, 4, 5, 7);
    Set<Integer> DEFAULT_METHODS = READ_UPDATE_METHODS;

    /** The prefix of this resource's log lines. */
    String getLogPrefix();

    /** The path this resource is served under when it differs from the one its name gives, else null. */
    String getPackagePathOverride();

    String getSimpleName();
}
