package welroren.secsignerext;

/**
 * Settings of a server-scope cache: the lifetime of its entries in milliseconds.
 */
public class ServerCacheConfig {

    private final Long limit;

    public ServerCacheConfig(long limit) {
        this.limit = limit;
    }

    public Long getLimit() {
        return limit;
    }
}
