package ai.telneren.philter.data.sqlite;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps Philter-only files readable by the account that runs Philter and nobody else.
 *
 * <p>On a file system without POSIX permissions there is nothing to check, so
 * callers proceed without it.
 */
final class OwnerOnlyFiles {

    /**
     * Used to report tightened permissions and failures to tighten them.
     */
    private static final Logger LOGGER = LogManager.getLogger(OwnerOnlyFiles.class);

    /** Read and write for the owner, nothing for anyone else. */
    private static final Set<PosixFilePermission> OWNER_ONLY = PosixFilePermissions.fromString("rw-------");

    private OwnerOnlyFiles() {
    }

    /** Whether the file system Philter is using exposes POSIX permissions. */
    private static boolean posix() {
        // Checks the default file system only, which is the one all paths here are assumed to live
        // on.
        return FileSystems.getDefault().supportedFileAttributeViews().contains("posix");
    }

    /** The permissions to apply when a file is created, or none where they are unsupported. */
    static FileAttribute<?>[] attributes() {
        // Returns an empty array on non-POSIX systems, so Files.createFile can take the result
        // unchanged on any platform.
        return posix() ? new FileAttribute<?>[]{ PosixFilePermissions.asFileAttribute(OWNER_ONLY) } : new FileAttribute<?>[0];
    }

    /**
     * Creates the file now with owner-only permissions where the file system
     * supports them, or tightens it if it already exists.
     */
    static void prepare(final Path file) {
        if (!posix()) {
            return;
        }
        try {
            // Creating the file with its permissions in one step leaves no moment when it exists
            // with looser default permissions.
            Files.createFile(file, attributes());
        } catch (final FileAlreadyExistsException exists) {
            // The file is already there; bring its permissions in line.
            restrict(file);
        } catch (final IOException ex) {
            throw new IllegalStateException("Unable to create " + file + ": " + ex.getMessage(), ex);
        }
    }

    /** Tightens an existing file to the owner alone, leaving everything else untouched. */
    static void restrict(final Path file) {
        // A missing file is left alone, because this method only tightens a file and never creates
        // one.
        if (!posix() || !Files.exists(file)) {
            return;
        }
        try {
            // Changes permissions and logs only when they differ, so repeated startups stay quiet.
            if (!OWNER_ONLY.equals(Files.getPosixFilePermissions(file))) {
                Files.setPosixFilePermissions(file, OWNER_ONLY);
                LOGGER.info("Restricted {} to the user Philter runs as.", file);
            }
        } catch (final IOException | UnsupportedOperationException ex) {
            // Logs a warning rather than throwing, so Philter keeps running even where permissions
            // cannot be changed.
            LOGGER.warn("Unable to restrict {} to the user Philter runs as; other local users may be able to read it.", file, ex);
        }
    }

}
