/*
 * Unchecked exception that wraps a cause and reports that a record with the same unique value
 * already exists.
 */
package ai.telneren.philter.data.services;

public class DuplicateRecordException extends RuntimeException {

    public DuplicateRecordException(final Throwable cause) {
        super("A record with the same unique value already exists.", cause);
    }

}
