package welroren.secsignerext;

import java.util.LinkedHashMap;

/**
 * Query parameters of a portal URL, in the order they are put.
 */
public class UrlParams extends LinkedHashMap<String, Object> {
    private static final long serialVersionUID = 1L;
}
