/*
 * Keeps a second process from using the same SQLite database by holding an exclusive OS file lock
 * on a sibling file named after the database path plus ".lock". acquire opens or creates that file
 * with owner-only permissions and tries the lock without waiting. On success it returns an
 * instance that owns both the channel and the lock. Otherwise it closes the channel and throws
 * IllegalStateException. close releases the lock and then closes the channel, so the lock lasts
 * until the instance is closed.
 */
package ai.telneren.philter.data.sqlite;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Set;

public final class SqliteInstanceLock implements AutoCloseable {

    private final FileChannel channel;
    private final FileLock lock;

    private SqliteInstanceLock(final FileChannel channel, final FileLock lock) {
        this.channel = channel;
        this.lock = lock;
    }

    /**
     * Take the lock or fail when another process or channel already holds it.
     */
    public static SqliteInstanceLock acquire(final String databasePath) {

        // For a database at "data/philter.db" the lock file is "data/philter.db.lock"; the
        // database file itself is not locked here.
        final Path lockFile = Path.of(databasePath + ".lock");

        try {

            final FileChannel channel = FileChannel.open(lockFile,
                    Set.of(StandardOpenOption.CREATE, StandardOpenOption.WRITE),
                    OwnerOnlyFiles.attributes());

            // FileChannel.open applies the given attributes only when it creates the file, so a
            // lock file that already exists is handled by this separate call.
            OwnerOnlyFiles.restrict(lockFile);

            final FileLock lock;

            try {
                // tryLock returns at once with no waiting. It returns null when another process
                // holds the lock, and throws OverlappingFileLockException when this JVM already
                // holds it through another channel; both cases are reported as the database being
                // in use.
                lock = channel.tryLock();
            } catch (final OverlappingFileLockException heldHere) {
                channel.close();
                throw inUse(databasePath);
            } catch (final IOException failed) {
                // Closed here too, so a lock attempt that fails leaves no open handle.
                channel.close();
                throw failed;
            }

            if (lock == null) {
                channel.close();
                throw inUse(databasePath);
            }

            return new SqliteInstanceLock(channel, lock);

        } catch (final IOException ex) {
            // Every I/O failure, including a rethrown tryLock failure, becomes an unchecked
            // exception carrying the path and the cause.
            throw new IllegalStateException("Unable to lock the SQLite database at " + databasePath + ": " + ex.getMessage(), ex);
        }

    }

    private static IllegalStateException inUse(final String databasePath) {
        return new IllegalStateException(
                "Another Philter is using the SQLite database at " + databasePath + ". SQLite storage supports one Philter instance; " +
                "stop the other one, or use MongoDB to run several.");
    }

    @Override
    public void close() throws IOException {
        // The lock is released first, while its channel is still open.
        lock.release();
        channel.close();
    }

}
