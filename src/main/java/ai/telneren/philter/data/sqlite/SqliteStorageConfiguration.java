/*
 * Declares the Spring beans that back each storage interface with a SQLite implementation, all
 * sharing the one injected SqliteDatabase. It applies when philter.storage is sqlite or unset, and
 * only after the schemaVersion bean exists. Beans needing the audit publisher, evidence guard or
 * legal holds get them by calling sibling bean methods directly; in a @Configuration class those
 * calls return the container's single instance rather than new objects, so every service shares
 * one publisher and one guard. Caches, the encryption and signing services and Gson arrive as
 * method parameters.
 */
package ai.telneren.philter.data.sqlite;

import ai.telneren.philter.audit.AuditEventPublisher;
import ai.telneren.philter.audit.AuditLogService;
import ai.telneren.philter.data.services.AdminSettingsDataService;
import ai.telneren.philter.data.services.ApiKeyDataService;
import ai.telneren.philter.data.services.ContextDataService;
import ai.telneren.philter.data.services.CustomListDataService;
import ai.telneren.philter.data.services.EvidenceGuard;
import ai.telneren.philter.data.services.LedgerDataService;
import ai.telneren.philter.data.services.LegalHoldDataService;
import ai.telneren.philter.data.services.PendingDocumentDataService;
import ai.telneren.philter.data.services.PiiCountDataService;
import ai.telneren.philter.data.services.PolicyDataService;
import ai.telneren.philter.data.services.PolicyVersionDataService;
import ai.telneren.philter.data.services.RedactListsDataService;
import ai.telneren.philter.data.services.SignInChallengeDataService;
import ai.telneren.philter.data.services.SigningKeyDataService;
import ai.telneren.philter.data.services.UserService;
import ai.telneren.philter.data.services.WebhookDeliveryDataService;
import ai.telneren.philter.services.cache.ApiKeyCache;
import ai.telneren.philter.services.cache.ContextCache;
import ai.telneren.philter.services.cache.RedactionCache;
import ai.telneren.philter.services.context.ContextServices;
import ai.telneren.philter.services.context.StoredContextServices;
import ai.telneren.philter.services.diffuse.PiiCountAggregatePublisher;
import ai.telneren.philter.services.encryption.EncryptionService;
import ai.telneren.philter.services.signing.SigningService;
import ai.telneren.philter.services.vectors.VectorServices;

import com.google.gson.Gson;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

/**
 * Wires every storage bean to its SQLite implementation when {@code philter.storage=sqlite} (the
 * default).
 */
@Configuration
@ConditionalOnProperty(name = "philter.storage", havingValue = "sqlite", matchIfMissing = true)
@DependsOn("schemaVersion")
public class SqliteStorageConfiguration {

    /**
     * The one SqliteDatabase handed to every service built here, so all of them read and write the
     * same store.
     */
    private final SqliteDatabase database;

    public SqliteStorageConfiguration(final SqliteDatabase database) {
        this.database = database;
    }

    /**
     * Takes the AdminSettingsDataService from the container, which under this configuration is the
     * bean from adminSettingsDataService.
     */
    @Bean
    public PiiCountAggregatePublisher piiCountAggregatePublisher(final AdminSettingsDataService adminSettingsDataService) {
        return new SqlitePiiCountAggregatePublisher(database, adminSettingsDataService);
    }

    @Bean
    public PiiCountDataService piiCountDataService() {
        return new SqlitePiiCountDataService(database);
    }

    /**
     * Needs the concrete SqliteContextEntryDataService, which contextEntryDataService below is
     * declared to return, so the container can match this parameter.
     */
    @Bean
    public ContextServices contextServices(final SqliteContextEntryDataService contextEntryDataService) {
        return new StoredContextServices(contextEntryDataService);
    }

    @Bean
    public VectorServices vectorServices() {
        return new SqliteVectorServices(database);
    }

    /**
     * Other bean methods call this one directly; the container intercepts those calls, so all
     * services get this single publisher.
     */
    @Bean
    public AuditEventPublisher auditEventPublisher() {
        return new SqliteAuditEventPublisher(database);
    }

    @Bean
    public AuditLogService auditLogService() {
        // Uses the same SqliteDatabase the audit event publisher writes to.
        return new SqliteAuditLogService(database);
    }

    /**
     * The direct calls return existing container beans, so passing contextCache to
     * contextEntryDataService does not build a second entry service; this one shares the instance
     * given to contextServices.
     */
    @Bean
    public ContextDataService contextDataService(final ContextCache contextCache) {
        return new SqliteContextDataService(database, auditEventPublisher(), contextEntryDataService(contextCache), vectorServices());
    }

    /**
     * One guard instance is shared by legalHoldDataService and ledgerService through their calls
     * to evidenceGuard().
     */
    @Bean
    public EvidenceGuard evidenceGuard() {
        return new SqliteEvidenceGuard(database);
    }

    @Bean
    public LegalHoldDataService legalHoldDataService() {
        return new SqliteLegalHoldDataService(database, auditEventPublisher(), evidenceGuard());
    }

    /**
     * Combines the injected signing and encryption services with the shared publisher, legal-hold
     * service and evidence guard, so the ledger works with the same instances the container
     * exposes.
     */
    @Bean
    public LedgerDataService ledgerService(final SigningService signingService, final EncryptionService encryptionService) {
        return new SqliteLedgerDataService(database, encryptionService, auditEventPublisher(), legalHoldDataService(), signingService, evidenceGuard());
    }

    @Bean
    public SqliteContextEntryDataService contextEntryDataService(final ContextCache contextCache) {
        return new SqliteContextEntryDataService(database, contextCache);
    }

    @Bean
    public CustomListDataService customListService(final EncryptionService encryptionService) {
        return new SqliteCustomListDataService(database, encryptionService, auditEventPublisher());
    }

    @Bean
    public RedactListsDataService redactListsService(final EncryptionService encryptionService,
                                                     final RedactionCache redactionCache) {
        return new SqliteRedactListsDataService(database, encryptionService, auditEventPublisher(), redactionCache);
    }

    @Bean
    public ApiKeyDataService apiKeyDataService(final ApiKeyCache apiKeyCache) {
        return new SqliteApiKeyDataService(database, auditEventPublisher(), apiKeyCache);
    }

    @Bean
    public SignInChallengeDataService signInChallengeDataService() {
        return new SqliteSignInChallengeDataService(database);
    }

    @Bean
    public PendingDocumentDataService pendingDocumentDataService(final EncryptionService encryptionService) {
        return new SqlitePendingDocumentDataService(database, encryptionService);
    }

    @Bean
    public WebhookDeliveryDataService webhookDeliveryDataService(final EncryptionService encryptionService) {
        return new SqliteWebhookDeliveryDataService(database, encryptionService);
    }

    /**
     * Receives the three data services by interface type from the container; here they resolve to
     * the SQLite beans declared in this class.
     */
    @Bean
    public SqliteRetention sqliteRetention(final PendingDocumentDataService pendingDocumentDataService,
                                           final WebhookDeliveryDataService webhookDeliveryDataService,
                                           final SignInChallengeDataService signInChallengeDataService) {
        return new SqliteRetention(pendingDocumentDataService, webhookDeliveryDataService, signInChallengeDataService);
    }

    @Bean
    public PolicyVersionDataService policyVersionDataService(final EncryptionService encryptionService) {
        return new SqlitePolicyVersionDataService(database, encryptionService);
    }

    /**
     * PolicyVersionDataService is injected rather than called directly, yet resolves to the bean
     * from policyVersionDataService; redactionCache is the same cache bean given to
     * redactListsService.
     */
    @Bean
    public PolicyDataService policyDataService(final Gson gson,
                                               final RedactionCache redactionCache,
                                               final EncryptionService encryptionService,
                                               final PolicyVersionDataService policyVersionDataService) {
        return new SqlitePolicyDataService(database, encryptionService, auditEventPublisher(), gson, policyVersionDataService, redactionCache);
    }

    @Bean
    public AdminSettingsDataService adminSettingsDataService(final EncryptionService encryptionService) {
        return new SqliteAdminSettingsDataService(database, encryptionService, auditEventPublisher());
    }

    /**
     * Creating this bean runs start() inside the service's constructor and reads
     * PHILTER_SIGNING_KEY_PATH from the environment at that moment.
     */
    @Bean
    public SigningKeyDataService signingKeyDataService(final EncryptionService encryptionService) {
        return new SqliteSigningKeyDataService(database, encryptionService, auditEventPublisher());
    }

    @Bean
    public UserService userService(final EncryptionService encryptionService) {
        return new SqliteUserService(database, encryptionService, auditEventPublisher());
    }

}
