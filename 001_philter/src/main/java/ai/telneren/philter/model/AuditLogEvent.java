package ai.telneren.philter.model;

/**
 * The kinds of audit event. The constant's name is what the audit log stores and filters on,
 * so constants must never be renamed.
 */
public enum AuditLogEvent {

    CUSTOM_LIST_CREATED,
    CUSTOM_LIST_UPDATED,

    LEGAL_HOLD_SET,
    LEGAL_HOLD_RELEASED,
    LEGAL_HOLD_BLOCKED_DELETION,

    PII_COUNTS_RETRIEVED,

    POLICY_CREATED,
    POLICY_UPDATED,
    POLICY_ROLLED_BACK,
    POLICY_DELETED,

    REDACTION_LEDGER_QUERY,
    REDACTION_LEDGER_DELETED,

    REDACT_LISTS_UPDATED,

    SETTINGS_UPDATED,

    STORAGE_GUARD_RECOVERED,
    STORAGE_MIGRATED

}
