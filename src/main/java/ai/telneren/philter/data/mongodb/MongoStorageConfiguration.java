/*
 * Builds every MongoDB-backed data service as a Spring bean, each over the one injected
 * MongoClient. The class loads only when philter.storage equals mongodb, and its beans are created
 * after the schemaVersion bean. Beans that need the audit publisher, evidence guard, legal-hold
 * service, vector services or context-entry service call the matching @Bean method directly.
 * Because the class is a full @Configuration, Spring routes those calls to the container's single
 * instance, so every dependent shares one object instead of building its own. Caches, the
 * encryption and signing services, and Gson arrive as method parameters from beans declared
 * elsewhere.
 */
package ai.telneren.philter.data.mongodb;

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
import com.mongodb.client.MongoClient;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

/**
 * Declares the MongoDB-backed services and beans, active only when
 * {@code philter.storage=mongodb} and created after the {@code schemaVersion} bean.
 */
@Configuration
@ConditionalOnProperty(name = "philter.storage", havingValue = "mongodb")
@DependsOn("schemaVersion")
public class MongoStorageConfiguration {

    /**
     * Injected once and passed to every service constructor below, so all of them share this
     * client's connection pool.
     */
    private final MongoClient mongoClient;

    public MongoStorageConfiguration(final MongoClient mongoClient) {
        this.mongoClient = mongoClient;
    }

    /**
     * Takes the admin settings bean as a parameter, so Spring creates adminSettingsDataService
     * before this publisher.
     */
    @Bean
    public PiiCountAggregatePublisher piiCountAggregatePublisher(final AdminSettingsDataService adminSettingsDataService) {
        return new MongoPiiCountAggregatePublisher(mongoClient, adminSettingsDataService);
    }

    @Bean
    public PiiCountDataService piiCountDataService() {
        return new MongoPiiCountDataService(mongoClient);
    }

    /**
     * Injected by the concrete MongoContextEntryDataService type, which the
     * contextEntryDataService bean below declares as its return type.
     */
    @Bean
    public ContextServices contextServices(final MongoContextEntryDataService contextEntryDataService) {
        return new StoredContextServices(contextEntryDataService);
    }

    @Bean
    public VectorServices vectorServices() {
        return new MongoVectorServices(mongoClient);
    }

    @Bean
    public AuditEventPublisher auditEventPublisher() {
        return new MongoDBAuditEventPublisher(mongoClient);
    }

    @Bean
    public AuditLogService auditLogService() {
        return new MongoAuditLogService(mongoClient);
    }

    @Bean
    public ContextDataService contextDataService(final ContextCache contextCache) {
        // contextEntryDataService(contextCache) returns the registered bean, the same object
        // contextServices receives, rather than a second entry service.
        return new MongoContextDataService(mongoClient, auditEventPublisher(),
                contextEntryDataService(contextCache), vectorServices());
    }

    @Bean
    public EvidenceGuard evidenceGuard() {
        return new MongoEvidenceGuard(mongoClient);
    }

    @Bean
    public LegalHoldDataService legalHoldDataService() {
        // evidenceGuard() and auditEventPublisher() resolve to their singleton beans, so the
        // legal-hold service and the ledger hold the same guard instance.
        return new MongoLegalHoldDataService(mongoClient, auditEventPublisher(), evidenceGuard());
    }

    /**
     * Spring names this bean ledgerService after the method rather than the type;
     * customListService and redactListsService are named the same way.
     */
    @Bean
    public LedgerDataService ledgerService(final SigningService signingService,
                                           final EncryptionService encryptionService) {
        // Receives the legal-hold service and evidence guard registered as beans above, plus the
        // signing and encryption beans from the parameters.
        return new MongoLedgerDataService(mongoClient, encryptionService, auditEventPublisher(),
                legalHoldDataService(), signingService, evidenceGuard());
    }

    @Bean
    public MongoContextEntryDataService contextEntryDataService(final ContextCache contextCache) {
        return new MongoContextEntryDataService(mongoClient, contextCache);
    }

    @Bean
    public CustomListDataService customListService(final EncryptionService encryptionService) {
        return new MongoCustomListDataService(mongoClient, encryptionService, auditEventPublisher());
    }

    @Bean
    public RedactListsDataService redactListsService(final EncryptionService encryptionService,
                                                     final RedactionCache redactionCache) {
        return new MongoRedactListsDataService(mongoClient, encryptionService, auditEventPublisher(), redactionCache);
    }

    @Bean
    public ApiKeyDataService apiKeyDataService(final ApiKeyCache apiKeyCache) {
        return new MongoApiKeyDataService(mongoClient, auditEventPublisher(), apiKeyCache);
    }

    @Bean
    public SignInChallengeDataService signInChallengeDataService() {
        return new MongoSignInChallengeDataService(mongoClient);
    }

    @Bean
    public PendingDocumentDataService pendingDocumentDataService(final EncryptionService encryptionService) {
        return new MongoPendingDocumentDataService(mongoClient, encryptionService, auditEventPublisher());
    }

    @Bean
    public WebhookDeliveryDataService webhookDeliveryDataService(final EncryptionService encryptionService) {
        return new MongoWebhookDeliveryDataService(mongoClient, encryptionService, auditEventPublisher());
    }

    @Bean
    public PolicyVersionDataService policyVersionDataService(final EncryptionService encryptionService) {
        return new MongoPolicyVersionDataService(mongoClient, encryptionService, auditEventPublisher());
    }

    /**
     * PolicyVersionDataService arrives as a parameter, so Spring builds the version store first
     * and the policy service receives that exact bean.
     */
    @Bean
    public PolicyDataService policyDataService(final Gson gson,
                                               final RedactionCache redactionCache,
                                               final EncryptionService encryptionService,
                                               final PolicyVersionDataService policyVersionDataService) {
        return new MongoPolicyDataService(mongoClient, encryptionService, auditEventPublisher(), gson,
                policyVersionDataService, redactionCache);
    }

    @Bean
    public AdminSettingsDataService adminSettingsDataService(final EncryptionService encryptionService) {
        return new MongoAdminSettingsDataService(mongoClient, encryptionService, auditEventPublisher());
    }

    /**
     * Creating this bean reads PHILTER_SIGNING_KEY_PATH, creates the key_id index and calls
     * start() inside the service constructor, so key setup runs while the context is being built.
     */
    @Bean
    public SigningKeyDataService signingKeyDataService(final EncryptionService encryptionService) {
        return new MongoSigningKeyDataService(mongoClient, encryptionService, auditEventPublisher());
    }

    @Bean
    public UserService userService(final EncryptionService encryptionService) {
        // Shares the singleton audit publisher, like the other writers here.
        return new MongoUserService(mongoClient, encryptionService, auditEventPublisher());
    }

}
