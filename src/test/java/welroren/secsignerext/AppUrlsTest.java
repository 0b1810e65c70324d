/*
 * Checks that refreshing the org host cache never lets a reader thread see a null base url. One
 * org gets a base url row and is cached once. A reader thread then polls getCachedBaseUrl while
 * the main thread refreshes 200 times, and it counts every null it sees.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * The hostname and base url caches of AppUrls while another thread refreshes them, as a save of an
 * org config does.
 */
class AppUrlsTest {

    @Test
    void aRefreshKeepsTheBaseUrlVisibleToReaders() throws Exception {
        try (TestDatabase database = TestDatabase.create("t_appurls_")) {
            Connection conn = database.open();
            Long orgId = database.org(conn, "urls", null).getId();
            try (Statement stmt = conn.createStatement()) {
                stmt.execute("INSERT INTO orgconfig (orgid, baseurl) VALUES (" + orgId + ", 'https://urls.example.org')");
            }
            // This refresh runs before the reader starts, so a null seen later can only come from
            // a refresh in progress, not from an empty cache.
            AppUrls.refreshHostCache(database.getContext(), conn);
            AtomicBoolean refreshing = new AtomicBoolean(true);
            AtomicInteger misses = new AtomicInteger();
            Thread reader = new Thread(() -> {
                while (refreshing.get()) {
                    if (AppUrls.getCachedBaseUrl(orgId) == null) {
                        misses.incrementAndGet();
                    }
                }
            });
            reader.start();
            for (int i = 0; i < 200; i++) {
                AppUrls.refreshHostCache(database.getContext(), conn);
            }
            // Clearing the flag ends the reader's loop, and join waits for it, so misses holds its
            // final count when asserted.
            refreshing.set(false);
            reader.join();
            assertEquals(0, misses.get());
        }
    }
}
