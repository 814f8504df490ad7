package ai.telneren.philter.data.services;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Cluster-wide queue-admission guard used to serialize queue operations.
 *
 * <p>
 * Token-based tryAcquire/release remain available for finer control; callers should prefer
 * execute(Supplier).
 */
public interface AdmissionGuard {

    /** Maximum time mutation and enqueue paths wait for another queue operation. */
    final long ACQUISITION_WAIT_NANOS = TimeUnit.MILLISECONDS.toNanos(500);

    /**
     * Try once to acquire admission. Returns false if another queue operation currently holds it.
     * A true result must be paired with {@link #release(String)} using the same token.
     */
    boolean tryAcquire(final String token);

    /**
     * Release an admission token. Returns false if the guard could not be released.
     */
    boolean release(final String token);

    /**
     * Acquire, run the action, and release.
     *
     * <p>
     * Guard-acquisition failure is surfaced as HTTP 503 so callers never silently proceed without
     * serialization. If the underlying acquisition throws, the exception propagates unchanged. The guard is
     * released when the action returns or throws a runtime exception, such as a
     * {@link QueueCapacityException}. If release fails, this
     * throws because the guard now needs recovery.
     */
    default <T> T execute(final Supplier<T> action) {
        final String token = UUID.randomUUID().toString();
        // Measured with nanoTime, which is not affected by changes to the wall clock; with a 500
        // ms deadline, every wait is clamped to the time that remains.
        final long deadline = System.nanoTime() + ACQUISITION_WAIT_NANOS;

        while (!tryAcquire(token)) {
            final long remaining = deadline - System.nanoTime();
            if (remaining <= 0) {
                throw busy();
            }

            // Small jitter avoids synchronized retry bursts from a multi-node deployment.
            final long delay = Math.min(remaining,
                    TimeUnit.MILLISECONDS.toNanos(ThreadLocalRandom.current().nextLong(5, 26)));

            try {
                TimeUnit.NANOSECONDS.sleep(delay);
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
                throw busy();
            }

            // Checked again after sleeping, so once the deadline has passed the guard fails
            // instead of making one more attempt.
            if (deadline - System.nanoTime() <= 0) {
                throw busy();
            }
        }

        final T result;
        try {
            result = action.get();
        } catch (final RuntimeException failed) {
            // Released before rethrowing, whether the action was refused for capacity or failed.
            releaseOrFail(token);
            throw failed;
        }
        releaseOrFail(token);

        return result;
    }

    private void releaseOrFail(final String token) {
        if (!release(token)) {
            throw new IllegalStateException("Queue admission guard could not be released.");
        }
    }

    private static QueueCapacityException busy() {
        return new QueueCapacityException("Queue admission is busy or requires recovery. Retry later.", 503);
    }

}
