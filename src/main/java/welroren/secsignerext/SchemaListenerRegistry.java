/*
 * Holds a lazily created static list of ConnectionReadyListener callbacks. register is
 * synchronized, so concurrent first registrations cannot each create a list.
 */
package welroren.secsignerext;

import java.util.LinkedList;

@WorkflowExtension
public class SchemaListenerRegistry extends BaseDao {

    private static LinkedList<ConnectionReadyListener> listeners;

    @Override
    protected BusinessObject newEntity() {
        return null;
    }

    public static synchronized void register(ConnectionReadyListener listener) {
        if (null == listeners) {
            listeners = new LinkedList<>();
        }
        listeners.add(listener);
    }

}
