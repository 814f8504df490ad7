package ai.telneren.philter.data.sqlite;

import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * On a schedule, asks each given service that implements {@link Expiring} to remove its expired
 * records. A failure in one store is logged and the remaining stores still run.
 */
public class SqliteRetention {

    private static final Logger LOGGER = LogManager.getLogger(SqliteRetention.class);

    private final List<Expiring> stores;

    /**
     * Services that do not implement Expiring are silently dropped, so passing any mix of services
     * is allowed.
     */
    public SqliteRetention(final Object... services) {

        stores = Arrays.stream(services)
                .filter(Expiring.class::isInstance)
                .map(Expiring.class::cast)
                .toList();

    }

    /**
     * Runs 10 seconds after start and then 60 seconds after each run ends, unless the property
     * overrides the interval; a slow run delays the next one rather than overlapping it.
     */
    @Scheduled(fixedDelayString = "${philter.sqlite.retention-interval-ms:60000}", initialDelay = 10000)
    public void removeExpired() {

        for (final Expiring store : stores) {
            try {
                store.removeExpired();
            } catch (final RuntimeException ex) {
                LOGGER.warn("Removing expired records from {} failed.", store.getClass().getSimpleName(), ex);
            }
        }

    }

    /**
     * Implemented by the stores whose records expire.
     */
    public interface Expiring {
        void removeExpired();
    }

}
