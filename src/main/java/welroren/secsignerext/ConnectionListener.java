package welroren.secsignerext;

/**
 * Implemented by connection settings that want to see each connection fetched from the pool.
 */
public interface ConnectionListener {

    /**
     * Called by {@link DbConnection} after a connection was fetched.
     */
    void onConnectionFetched(TransactionConnection con);
}
