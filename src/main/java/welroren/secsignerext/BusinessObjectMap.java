/*
 * Names a HashMap type keyed by strings with BusinessObject values.
 */
package welroren.secsignerext;

import java.util.HashMap;

public class BusinessObjectMap extends HashMap<String, BusinessObject> {
}
