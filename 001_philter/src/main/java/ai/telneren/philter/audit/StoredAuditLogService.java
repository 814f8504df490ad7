package ai.telneren.philter.audit;

import java.util.Date;
import java.util.List;

/**
 * Base for audit log stores. It pages exports with a keyset cursor, while subclasses read the
 * events.
 */
public abstract class StoredAuditLogService implements AuditLogService {

    /**
     * Reads events in [from, toExclusive) ordered by timestamp then id, both descending. With a
     * cursor, only events after it in that order are read.
     */
    protected abstract List<StoredEvent> findForExport(Date from, Date toExclusive, ExportCursor cursor,
                                                       int offset, int limit);

    /**
     * One event more than the limit is read to tell whether another page follows. The cursor
     * rather than an offset moves the export on, so events written meanwhile do not shift pages.
     */
    @Override
    public ExportPage export(final Date from, final Date toExclusive, final ExportCursor cursor, final int limit) {

        if (limit < 1) {
            throw new IllegalArgumentException("The export limit must be at least 1.");
        }

        final List<StoredEvent> read = findForExport(from, toExclusive, cursor, 0,
                limit == Integer.MAX_VALUE ? limit : limit + 1);

        if (read.size() <= limit) {
            return new ExportPage(read, null);
        }

        final List<StoredEvent> page = read.subList(0, limit);
        final StoredEvent last = page.get(limit - 1);

        return new ExportPage(List.copyOf(page), new ExportCursor(last.event().timestamp(), last.id()));

    }

}
