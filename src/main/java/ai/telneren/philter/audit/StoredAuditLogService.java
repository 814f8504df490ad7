package ai.telneren.philter.audit;

import java.util.Date;
import java.util.List;

/**
 * Base for audit log stores, which page exports with a keyset cursor.
 */
public abstract class StoredAuditLogService implements AuditLogService {

    /**
     * Reads events in [from, toExclusive) ordered by timestamp then id, both descending. With a
     * cursor, only events after it in that order are read.
     */
    protected abstract List<StoredEvent> findForExport(Date from, Date toExclusive, ExportCursor cursor,
                                                       int offset, int limit);

}
