package welroren.secsignerext;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Business objects of a session by cache key, e.g. the process accesses looked up while checking
 * the data rights of the session's user. A named type so a session cache can hold it as a value.
 */
public class BusinessObjectCacheMap extends ConcurrentHashMap<String, BusinessObject> {

    private static final long serialVersionUID = 1L;
}
