/*
 * Map whose every operation is delegated to a HashMap private to the calling thread, so each
 * thread sees its own contents through one shared instance. The per-thread map is created on first
 * use. Views returned by keySet, values and entrySet belong to the thread that requested them.
 */
package welroren.secsignerext;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ThreadLocalMap<K, V> implements Map<K, V> {

    /**
     * Each ThreadLocalMap instance has its own ThreadLocal, so two instances used on one thread
     * never share entries; nothing in this class removes a thread's map.
     */
    private ThreadLocal<Map<K, V>> threadMap = ThreadLocal.withInitial(HashMap::new);

    private final Map<K, V> current() {
        return threadMap.get();
    }

    @Override
    public int size() {
        return current().size();
    }

    @Override
    public boolean isEmpty() {
        return current().isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return current().containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return current().containsValue(value);
    }

    @Override
    public V get(Object key) {
        return current().get(key);
    }

    @Override
    public V put(K key, V value) {
        return current().put(key, value);
    }

    @Override
    public V remove(Object key) {
        return current().remove(key);
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        current().putAll(m);
    }

    @Override
    public void clear() {
        current().clear();
    }

    @Override
    public Set<K> keySet() {
        return current().keySet();
    }

    @Override
    public Collection<V> values() {
        return current().values();
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return current().entrySet();
    }
}
