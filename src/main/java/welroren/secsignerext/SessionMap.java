/*
 * A Cache with the same key and value types, adding no members.
 */
package welroren.secsignerext;

public class SessionMap<K, V> extends Cache<K, V> {

}
