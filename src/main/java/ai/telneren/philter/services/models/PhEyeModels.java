package ai.telneren.philter.services.models;

import ai.telneren.phileas.policy.Policy;
import ai.telneren.philter.services.policies.PolicyResolutionException;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The ph-eye models this deployment holds. Each model is a folder under the {@code models} folder
 * holding its {@code gliner_config.json}, {@code tokenizer.json} and {@code model.onnx}; the
 * folder's name is the model's name.
 *
 * <p>The folder is read on each call, so models added or removed while running are seen.</p>
 */
public final class PhEyeModels {

    private static final Logger LOGGER = LogManager.getLogger(PhEyeModels.class);

    /**
     * The files a model folder must hold.
     */
    private static final List<String> MODEL_FILES = List.of("gliner_config.json", "tokenizer.json", "model.onnx");

    /**
     * The path is relative, so it resolves against the process's working directory.
     */
    private static final Path DIRECTORY = Paths.get("models");

    private static final PhEyeModels SHARED = new PhEyeModels();

    private PhEyeModels() {
    }

    /**
     * The instance reading the models folder.
     */
    public static PhEyeModels shared() {
        return SHARED;
    }

    /**
     * A model.
     *
     * @param name      The model's name, which a policy gives as phEyeConfiguration.modelPath.
     * @param encoder   The encoder it was trained from, or {@code null} when its configuration does not say.
     * @param maxLength The most words it reads, or {@code null} when its configuration does not say.
     * @param maxWidth  The most words one entity can span, or {@code null} when its configuration does not say.
     * @param sizeBytes The size of its three files added up.
     */
    public record PhEyeModel(String name, String encoder, Integer maxLength, Integer maxWidth, long sizeBytes) {
    }

    /**
     * Replaces each model name a policy gives (an identifier's
     * {@code phEyeConfiguration.modelPath}) with the path of that model's folder.
     *
     * @param policy The parsed policy, whose identifiers are a non-empty object.
     * @throws PolicyResolutionException when the policy names a model that does not exist.
     */
    public void resolveNames(final Policy policy) {

        // The folder is listed at most once per call, and only when some filter names a model.
        Set<String> models = null;

        for (final Map.Entry<String, JsonElement> identifier : policy.getIdentifiers().entrySet()) {

            // An identifier is one filter's configuration, or a list of them.
            final List<JsonElement> filters = identifier.getValue().isJsonArray()
                    ? identifier.getValue().getAsJsonArray().asList() : List.of(identifier.getValue());

            for (final JsonElement filter : filters) {

                // A filter without a phEyeConfiguration object is left untouched.
                if (!filter.isJsonObject() || !filter.getAsJsonObject().has("phEyeConfiguration")
                        || !filter.getAsJsonObject().get("phEyeConfiguration").isJsonObject()) {
                    continue;
                }

                final JsonObject configuration = filter.getAsJsonObject().getAsJsonObject("phEyeConfiguration");
                final JsonElement modelPath = configuration.get("modelPath");

                // An absent or JSON-null modelPath names no model, so it is kept as it is.
                if (modelPath == null || modelPath.isJsonNull()) {
                    continue;
                }

                // Numbers and booleans are primitives too. They pass this check and are read as
                // their text, so 7 is looked up as "7".
                if (!modelPath.isJsonPrimitive()) {
                    throw new PolicyResolutionException("The identifier '" + identifier.getKey()
                            + "' gives a modelPath that is not a model name.");
                }

                final String name = modelPath.getAsString();

                if (models == null) {
                    models = models();
                }

                // Only the names of folders found are matched, so a name cannot lead out of the
                // models folder.
                if (!models.contains(name)) {
                    throw new PolicyResolutionException("The identifier '" + identifier.getKey()
                            + "' names the model '" + name + "', which does not exist.");
                }

                // The policy is changed in place. Resolving the same policy again would see an
                // absolute path instead of a name and throw as a missing model.
                configuration.addProperty("modelPath", DIRECTORY.resolve(name).toAbsolutePath().toString());

            }

        }

    }

    /**
     * The names of the models in the folder. Folders missing one of the model files are left out.
     */
    private Set<String> models() {

        final Set<String> models = new HashSet<>();

        // With no models folder, there are no models, so any model a policy names is reported
        // missing.
        if (!Files.isDirectory(DIRECTORY)) {
            return models;
        }

        try (Stream<Path> folders = Files.list(DIRECTORY)) {
            // toList() runs inside the try, so the stream is closed once the listing is collected.
            for (final Path folder : folders.filter(Files::isDirectory).toList()) {
                if (MODEL_FILES.stream().allMatch(file -> Files.isRegularFile(folder.resolve(file)))) {
                    models.add(folder.getFileName().toString());
                }
            }
        } catch (final IOException e) {
            // A listing failure keeps the names found so far. Models not found are then reported
            // as missing, not as an IO error.
            LOGGER.warn("Cannot list the models folder {}: {}", DIRECTORY, e.getMessage());
        }

        return models;

    }

}
