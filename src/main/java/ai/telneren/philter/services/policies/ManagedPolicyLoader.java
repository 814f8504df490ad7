package ai.telneren.philter.services.policies;

import ai.telneren.philter.data.entities.PolicyEntity;
import ai.telneren.philter.data.services.PolicyDataService;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * Reads the system-managed policies bundled as resource files.
 *
 * <p>Each file under {@code managed-policies/} on the classpath holds one policy:
 * <pre>
 * { "name": "managed_example", "description": "...", "policy": { "identifiers": { ... } } }
 * </pre>
 * The name gets the {@code managed_} prefix when it lacks it. The folder is optional: when it
 * holds no files, there are no managed policies.</p>
 */
public class ManagedPolicyLoader {

    private static final Logger LOGGER = LogManager.getLogger(ManagedPolicyLoader.class);

    /**
     * The resource files that hold the managed policies.
     */
    static final String RESOURCE_PATTERN = "classpath*:managed-policies/*.json";

    private final Gson gson;

    public ManagedPolicyLoader(final Gson gson) {
        this.gson = gson;
    }

    /**
     * Reads every managed policy file, in file name order.
     *
     * @return The managed policies, not yet stored. Empty when there are none.
     * @throws IllegalStateException if a file cannot be read or lacks a name or policy, because
     *                               the bundled files are part of the build.
     */
    public List<PolicyEntity> loadManagedPolicies() {

        final Resource[] resources;
        try {
            // "classpath*:" collects matches from every jar and folder on the classpath. Files
            // with the same name in two places are both read.
            resources = new PathMatchingResourcePatternResolver(ManagedPolicyLoader.class.getClassLoader())
                    .getResources(RESOURCE_PATTERN);
        } catch (final IOException e) {
            throw new IllegalStateException("Cannot list the managed policy files.", e);
        }

        final List<PolicyEntity> policies = new ArrayList<>();

        // Unreadable matches are dropped without a log line.
        final List<Resource> ordered = Arrays.stream(resources)
                .filter(Resource::isReadable)
                .sorted(Comparator.comparing(r -> String.valueOf(r.getFilename())))
                .toList();

        // One bad file throws, and none of the policies are returned.
        for (final Resource resource : ordered) {
            policies.add(read(resource));
        }

        LOGGER.info("Found {} managed policy file(s).", policies.size());

        return policies;

    }

    private PolicyEntity read(final Resource resource) {

        final JsonObject file;
        // Gson gives null for an empty file. That null is caught below as a missing name.
        try (Reader reader = new InputStreamReader(resource.getInputStream(), StandardCharsets.UTF_8)) {
            file = gson.fromJson(reader, JsonObject.class);
        } catch (final IOException | RuntimeException e) {
            throw new IllegalStateException("Cannot read managed policy file " + resource.getFilename() + ".", e);
        }

        final String name = string(file, "name");
        final JsonElement policy = file == null ? null : file.get("policy");

        // A policy that is an array, a string or JSON null is refused, just as a missing one is.
        if (name == null || name.isBlank() || policy == null || !policy.isJsonObject()) {
            throw new IllegalStateException("Managed policy file " + resource.getFilename()
                    + " must give a name and a policy object.");
        }

        // Trimming comes before the prefix check, so " managed_x " keeps its prefix and is stored
        // as "managed_x".
        final String trimmed = name.trim();
        // Both timestamps share one instant, so a loaded policy reads as never updated.
        final Date now = new Date();

        final PolicyEntity entity = new PolicyEntity();
        entity.setName(PolicyDataService.isManagedName(trimmed) ? trimmed : PolicyDataService.MANAGED_NAME_PREFIX + trimmed);
        // The policy is re-serialized with this Gson instance, so the file's own whitespace is not
        // kept.
        entity.setPolicy(gson.toJson(policy));
        entity.setDescription(string(file, "description"));
        // Managed policies belong to no user.
        entity.setUserId(null);
        entity.setManaged(true);
        entity.setCreatedTimestamp(now);
        entity.setLastUpdatedTimestamp(now);

        return entity;

    }

    private static String string(final JsonObject object, final String member) {
        final JsonElement element = object == null ? null : object.get(member);
        // A number or boolean comes back as its text. Objects, arrays, JSON null and missing
        // members give null.
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }

}
