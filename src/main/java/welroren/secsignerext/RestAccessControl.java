package welroren.secsignerext;

/**
 * Decides which REST URLs reach a handler: those of a resource in the URL table
 * ({@link BaseUrlResolver}) or a dashboard login/logout path ({@link LoginRequestFactory}), without "." or
 * ".." segments.
 */
public final class RestAccessControl {

    private RestAccessControl() {
    }

    public static boolean isRestPathAllowed(String path) {
        if (path == null) {
            return false;
        }
        for (String segment : path.split("/")) {
            if (segment.equals(".") || segment.equals("..")) {
                return false;
            }
        }
        return BaseUrlResolver.findResourcePath(path) != null || LoginRequestFactory.isDashboardPath("/" + path);
    }
}
