package ai.telneren.philter.services;

import ai.telneren.philter.data.entities.UserEntity;
import ai.telneren.philter.data.services.ApiKeyDataService;
import ai.telneren.philter.data.services.ContextDataService;
import ai.telneren.philter.data.services.PolicyDataService;
import ai.telneren.philter.data.services.SigningKeyDataService;
import ai.telneren.philter.data.services.UserService;
import ai.telneren.philter.services.cache.ApiKeyCache;
import ai.telneren.philter.services.cache.ContextCache;
import ai.telneren.philter.services.cache.RedactionCache;
import ai.telneren.philter.services.encryption.EncryptionService;
import ai.telneren.philter.services.encryption.LocalEncryptionService;
import ai.telneren.philter.services.signing.SigningService;

import java.util.UUID;

import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The services both storages use: encryption, ledger signing and the caches. The caches use the
 * Valkey/Redis server named by {@code CACHE_HOSTNAME} (with {@code CACHE_PASSWORD} and
 * {@code CACHE_SSL}), or memory in this process when it is blank.
 */
@Configuration
public class ServicesConfiguration {

    /**
     * The standard Valkey/Redis port. No port setting is read, so every cache connects on it.
     */
    private static final int CACHE_PORT = 6379;
    private static final String BOOTSTRAP_ADMIN = "admin";

    private final String cacheHost;
    private final String cachePassword;
    private final boolean cacheSsl;

    /**
     * Defaults: a blank host (in-memory caches), no password, and no TLS.
     */
    public ServicesConfiguration(@Value("${CACHE_HOSTNAME:}") final String cacheHost,
                                 @Value("${CACHE_PASSWORD:}") final String cachePassword,
                                 @Value("${CACHE_SSL:false}") final boolean cacheSsl) {
        this.cacheHost = cacheHost;
        this.cachePassword = cachePassword;
        this.cacheSsl = cacheSsl;
    }

    /**
     * Fails the start when {@code PHILTER_ENCRYPTION_KEY} is missing or unusable.
     */
    @Bean
    public EncryptionService encryptionService() {
        return new LocalEncryptionService();
    }

    @Bean
    public SigningService signingService(final SigningKeyDataService signingKeyDataService) {
        return new SigningService(signingKeyDataService, null);
    }

    @Bean
    public ApiKeyCache apiKeyCache() {
        // Each cache gets its own backend. With a blank host, all three share the one in-memory
        // instance and are kept apart only by their key prefixes.
        return new ApiKeyCache(cacheHost, CACHE_PORT, cachePassword, cacheSsl);
    }

    @Bean
    public ContextCache contextCache() {
        return new ContextCache(cacheHost, CACHE_PORT, cachePassword, cacheSsl);
    }

    @Bean
    public RedactionCache redactionCache() {
        return new RedactionCache(cacheHost, CACHE_PORT, cachePassword, cacheSsl);
    }

    /**
     * With {@code PHILTER_BOOTSTRAP_API_KEY} set, makes sure the administrator "admin" exists and
     * stores that key for it, once; without it, nothing is done. This runs before the server takes
     * requests.
     */
    @Bean
    public SmartInitializingSingleton bootstrapApiKey(final UserService userService, final ApiKeyDataService apiKeyDataService,
                                                      final PolicyDataService policyDataService,
                                                      final ContextDataService contextDataService) {
        return () -> {
            // Only whether the variable is set is checked; its value is not read here.
            if (System.getenv(ApiKeyDataService.BOOTSTRAP_API_KEY_ENV) == null) {
                return;
            }
            // This runs on every start while the variable is set, so each step must cope with an
            // admin and key that already exist.
            UserEntity admin = userService.findByUsername(BOOTSTRAP_ADMIN);
            if (admin == null) {
                // The password is never told: the bootstrap key is the way in.
                final String password = UUID.randomUUID().toString();
                userService.createUser("system", BOOTSTRAP_ADMIN, null, password, password, policyDataService,
                        contextDataService, UserService.ROLE_ADMIN, null, null);
                // Read back so the id and email assigned at creation are available to
                // ensureApiKey.
                admin = userService.findByUsername(BOOTSTRAP_ADMIN);
            }
            apiKeyDataService.ensureApiKey(admin.getEmail(), admin.getId(), "bootstrap", "system");
        };
    }

}
