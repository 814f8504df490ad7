package ai.telneren.philter.data.services;

import ai.telneren.philter.audit.AuditEventPublisher;
import ai.telneren.philter.data.entities.AdminSettingsEntity;
import ai.telneren.philter.model.AuditLogEvent;
import ai.telneren.philter.services.RequestIdGenerator;
import ai.telneren.philter.services.encryption.EncryptionService;
import ai.telneren.philter.services.phield.PhieldPublisher;
import ai.telneren.philter.services.webhook.WebhookDestinationPolicy;
import ai.telneren.philter.utils.EnvUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.AccessDeniedException;

/**
 * The instance's admin settings, kept by a subclass's store. {@link #update}
 * writes only the fields a request carries, as one partial update.
 */
public abstract class StoredAdminSettingsDataService implements AdminSettingsDataService {

    /**
     * Logged under the interface's name, not this class's.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(AdminSettingsDataService.class);

    /**
     * The Phield key is encrypted for this fixed owner, not for the acting user.
     */
    private static final String SYSTEM_OWNER = "system";

    /**
     * How long loaded settings are trusted before they are read again.
     */
    private static final long CACHE_TTL_MILLIS = EnvUtils.getInt("ADMIN_SETTINGS_CACHE_TTL_SECONDS", 60) * 1000L;

    protected final AuditEventPublisher auditEventPublisher;

    private final EncryptionService encryptionService;

    /**
     * The most recently loaded settings, with when they were loaded.
     */
    private volatile AdminSettingsEntity cached;
    /**
     * These two fields are written separately, so a reader can briefly see a new timestamp
     * alongside an older entity, for at most one TTL.
     */
    private volatile long cachedAt;

    /**
     * Every field a write may set, by the name used in audit entries.
     */
    public enum Setting {

        DIFFUSE_COUNTS_ENABLED("diffuse_counts_enabled"),
        SIGNING_ENABLED("signing_enabled"),
        WEBHOOK_ALLOWLIST("webhook_allowlist"),
        PHIELD_ENABLED("phield_enabled"),
        PHIELD_URL("phield_url"),
        PHIELD_SOURCE_ID("phield_source_id"),
        PHIELD_ORGANIZATION("phield_organization"),
        PHIELD_API_KEY("phield_api_key"),
        MFA_AVAILABLE("mfa_available"),
        MFA_REQUIRED("mfa_required");

        private final String name;

        Setting(final String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

    }

    /**
     * What the store holds: the settings, and the Phield API key still sealed.
     *
     * @param settings the settings
     * @param phieldApiKey the API key, sealed
     */
    public record StoredSettings(AdminSettingsEntity settings, SecretFields.Sealed phieldApiKey) {
    }

    /** Counts writes, so a load that overlapped a write is not cached. */
    private final AtomicLong writes = new AtomicLong();

    protected StoredAdminSettingsDataService(final EncryptionService encryptionService,
            final AuditEventPublisher auditEventPublisher) {
        this.encryptionService = encryptionService;
        this.auditEventPublisher = auditEventPublisher;
    }

    /**
     * Writes the given values as one partial update of the instance's document.
     *
     * @param values each setting that was asked to change, and to what
     */
    protected abstract void write(final Map<Setting, Object> values);

    /**
     * True when the user is an active administrator.
     */
    protected abstract boolean isActiveAdministrator(final String userId);

    /**
     * The instance's settings, or {@code null} when none are stored.
     */
    @Override
    public AdminSettingsEntity findAdminSettings() {
        final long now = System.currentTimeMillis();
        // At startup cachedAt is 0, so the first call always loads. A null load result is cached
        // too, so "no settings" is also reused until the TTL ends.
        if (now - cachedAt < CACHE_TTL_MILLIS) {
            return cached;
        }

        // Only a load that started after the last write may be cached.
        final long seen = writes.get();
        // The returned entity is shared through the cache, so callers should treat it as
        // read-only.
        final AdminSettingsEntity loaded = load();
        // If a write happened during load, the result is returned but not cached, so a stale read
        // is not kept for the full TTL. The check and the store hold the lock a write's bump and
        // reset take, so no write can fall between them.
        synchronized (writes) {
            if (writes.get() == seen) {
                cached = loaded;
                cachedAt = now;
            }
        }

        return loaded;
    }

    private AdminSettingsEntity load() {
        final StoredSettings stored = read();
        if (stored == null) {
            return null;
        }

        stored.settings().setPhieldApiKey(decryptPhieldApiKey(stored.phieldApiKey()));

        return stored.settings();
    }

    /**
     * Everything stored for the instance, with the Phield API key still sealed.
     *
     * @return the settings, or {@code null} when none are stored
     */
    protected abstract StoredSettings read();

    @Override
    public List<String> update(final AdminSettingsDataService.Update update, final String actingUserId, final String actingApiKeyId) {
        return update(RequestIdGenerator.generate(), update, actingUserId, actingApiKeyId);
    }

    @Override
    public List<String> update(final String requestId, final AdminSettingsDataService.Update update, final String actingUserId, final String actingApiKeyId) {
        // Only an active administrator may change settings.
        if (actingUserId == null || !isActiveAdministrator(actingUserId)) {
            // A null user and a non-administrator get the same AccessDeniedException.
            throw new AccessDeniedException("Current administrator authorization required.");
        }

        // Loaded directly, not through the cache, so checks and change detection use the stored
        // values and not a value cached up to a TTL ago.
        final AdminSettingsEntity current = load();

        final String invalidWebhookAllowlistEntry = WebhookDestinationPolicy.invalidEntry(update.webhookAllowlist());
        if (invalidWebhookAllowlistEntry != null) {
            throw new IllegalArgumentException("webhookAllowlist entry '" + invalidWebhookAllowlistEntry + "' is not a hostname, an IP address, or a CIDR range.");
        }

        // Each "effective" value is the requested value, or else the stored one, so validation
        // sees the state after this call.
        final String phieldUrl = update.phieldUrl() != null ? update.phieldUrl().trim()
                : (current == null ? "" : current.getPhieldUrl());
        final boolean effectivePhieldEnabled = update.phieldEnabled() != null ? update.phieldEnabled()
                : (current != null && current.isPhieldEnabled());
        final String effectivePhieldApiKey = update.phieldApiKey() != null ? update.phieldApiKey().trim()
                : (current == null ? "" : current.getPhieldApiKey());

        // Only a newly given, non-empty URL is checked; an empty string is allowed and clears the
        // URL.
        if (update.phieldUrl() != null && !phieldUrl.isEmpty() && !isHttpUrl(phieldUrl)) {
            throw new IllegalArgumentException("phieldUrl must be an absolute http or https URL with a host.");
        }

        // This applies only when the call touches the enabled flag or the URL, so other updates
        // can still pass with existing bad state.
        if ((update.phieldEnabled() != null || update.phieldUrl() != null) && effectivePhieldEnabled && (phieldUrl == null || phieldUrl.isEmpty())) {
            throw new IllegalArgumentException("phieldUrl is required when Phield is enabled.");
        }

        // Requiring MFA needs it to be available once this call lands.
        final boolean effectiveMfaAvailable = update.mfaAvailable() != null ? update.mfaAvailable()
                : (current != null && current.isMfaAvailable());
        final boolean effectiveMfaRequired = update.mfaRequired() != null ? update.mfaRequired()
                : (current != null && current.isMfaRequired());
        if (effectiveMfaRequired && !effectiveMfaAvailable) {
            throw new IllegalArgumentException("mfaRequired needs mfaAvailable: users cannot be required to enroll in MFA that is not available.");
        }

        // Only the fields the request carries are written.
        final Map<Setting, Object> values = new EnumMap<>(Setting.class);
        // Validation finishes before any value is collected, so a rejected request writes nothing.
        putIfGiven(values, Setting.DIFFUSE_COUNTS_ENABLED, update.diffuseCountsEnabled());
        putIfGiven(values, Setting.SIGNING_ENABLED, update.signingEnabled());
        putIfGiven(values, Setting.WEBHOOK_ALLOWLIST, update.webhookAllowlist() == null ? null : update.webhookAllowlist().trim());
        putIfGiven(values, Setting.PHIELD_ENABLED, update.phieldEnabled());
        putIfGiven(values, Setting.PHIELD_URL, update.phieldUrl() == null ? null : phieldUrl);
        putIfGiven(values, Setting.PHIELD_SOURCE_ID, orPhilter(update.phieldSourceId()));
        putIfGiven(values, Setting.PHIELD_ORGANIZATION, orPhilter(update.phieldOrganization()));
        putIfGiven(values, Setting.MFA_AVAILABLE, update.mfaAvailable());
        putIfGiven(values, Setting.MFA_REQUIRED, update.mfaRequired());

        final List<String> changed = new ArrayList<>();
        for (final Map.Entry<Setting, Object> entry : values.entrySet()) {

            // A value the document already holds is not a change.
            if (current != null && Objects.equals(currentValue(current, entry.getKey()), entry.getValue())) {
                continue;
            }

            changed.add(entry.getKey().getName());
        }

        // The API key is compared with the decrypted current one and stored sealed.
        final String effectiveApiKey = current == null || current.getPhieldApiKey() == null ? "" : current.getPhieldApiKey();
        // The raw, untrimmed request value is compared with the current key, but
        // encryptPhieldApiKey stores the trimmed value, so padding alone counts as a change.
        if (update.phieldApiKey() != null && !update.phieldApiKey().equals(effectiveApiKey)) {
            values.put(Setting.PHIELD_API_KEY, encryptPhieldApiKey(update.phieldApiKey()));
            changed.add(Setting.PHIELD_API_KEY.getName());
        }

        // A fixed order, so audit entries read the same way.
        changed.sort(Comparator.comparing(name -> settingNamed(name).ordinal()));

        // Written before the audit entry, so an entry only describes a change
        // that happened.
        if (!values.isEmpty()) {
            // The write comes before the counter bump, so a load that started before the write
            // cannot be cached after it.
            write(values);

            synchronized (writes) {
                writes.incrementAndGet();
                // Forces the next read to reload.
                cachedAt = 0;
            }
        }

        if (!changed.isEmpty()) {
            // Audit lists the changed setting names only, never their values, so the API key does
            // not appear in the log.
            auditEventPublisher.auditEvent(requestId, AuditLogEvent.SETTINGS_UPDATED, actingUserId, null, null, "settings: " + String.join(", ", changed) + ", api_key: " + actingApiKeyId);
        }

        // Warnings are computed from the effective settings, not only from what
        // this call changed.
        final java.util.List<String> warnings = new java.util.ArrayList<>();

        // Warns even when this call left Phield untouched, because the effective values are
        // checked.
        if (effectivePhieldEnabled && PhieldPublisher.sendsApiKeyInTheClear(phieldUrl, effectivePhieldApiKey)) {
            warnings.add("The Phield URL is http, so the API key is sent in the clear. Use an https URL.");
        }

        return warnings;
    }

    private static void putIfGiven(final Map<Setting, Object> values, final Setting setting, final Object value) {
        if (value != null) {
            values.put(setting, value);
        }
    }

    /**
     * A blank value becomes {@code "philter"}; a given one is trimmed.
     */
    private static String orPhilter(final String value) {
        // A blank value becomes "philter" and a non-blank value is trimmed; null stays null, so
        // the field is not written.
        return value == null ? null : (value.isBlank() ? "philter" : value.trim());
    }

    private static Setting settingNamed(final String name) {
        for (final Setting setting : Setting.values()) {
            if (setting.getName().equals(name)) {
                return setting;
            }
        }
        // Only names produced by getName reach this method, so the exception signals a mismatch
        // between the two.
        throw new IllegalArgumentException(name);
    }

    private static Object currentValue(final AdminSettingsEntity current, final Setting setting) {
        return switch (setting) {
            case DIFFUSE_COUNTS_ENABLED -> current.isDiffuseCountsEnabled();
            case SIGNING_ENABLED -> current.isSigningEnabled();
            case WEBHOOK_ALLOWLIST -> current.getWebhookAllowlist();
            case PHIELD_ENABLED -> current.isPhieldEnabled();
            case PHIELD_URL -> current.getPhieldUrl();
            case PHIELD_SOURCE_ID -> current.getPhieldSourceId();
            case PHIELD_ORGANIZATION -> current.getPhieldOrganization();
            case PHIELD_API_KEY -> current.getPhieldApiKey();
            case MFA_AVAILABLE -> current.isMfaAvailable();
            case MFA_REQUIRED -> current.isMfaRequired();
        };
    }

    private static boolean isHttpUrl(final String url) {
        try {
            final URI uri = URI.create(url);
            // A relative URL or a URL with no host, such as "http:/x", returns false; "ftp" and
            // other schemes are rejected.
            return uri.getHost() != null && ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()));
        } catch (final IllegalArgumentException notAUri) {
            return false;
        }
    }

    /**
     * Decrypts the stored Phield API key for the returned {@link AdminSettingsEntity}.
     * A missing, unset, or undecryptable value becomes {@code ""} rather than an error.
     */
    private String decryptPhieldApiKey(final SecretFields.Sealed stored) {
        if (stored == null || stored.ciphertext() == null || stored.ciphertext().isEmpty()) {
            return "";
        }
        if (stored.key() == null || stored.key().isEmpty()) {
            // This message does not include the ciphertext or the key.
            LOGGER.warn("The stored Phield API key has no encryption key, so it is treated as unset. Re-enter it with PATCH /api/settings if the Phield instance requires one.");
            return "";
        }
        try {
            return encryptionService.decrypt(stored.ciphertext(), stored.key());
        } catch (Exception ex) {
            LOGGER.warn("Unable to decrypt the stored Phield API key; treating it as unset. Re-enter it with PATCH /api/settings if the Phield instance requires one. Cause: {}", ex.getMessage());
            return "";
        }
    }

    /**
     * Encrypts a Phield API key for storage. Blank input persists empty ciphertext;
     * otherwise the trimmed key is sealed with the key that opens it.
     */
    private SecretFields.Sealed encryptPhieldApiKey(final String apiKey) {
        if (apiKey == null || apiKey.isBlank()) {
            return new SecretFields.Sealed("", "");
        }
        // A value padded with spaces is stored trimmed.
        return SecretFields.seal(encryptionService, apiKey.trim(), SYSTEM_OWNER);
    }

}
