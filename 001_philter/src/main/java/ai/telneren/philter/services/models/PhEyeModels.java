package ai.telneren.philter.services.models;

import ai.telneren.phileas.policy.Policy;
import ai.telneren.philter.services.policies.PolicyResolutionException;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The ph-eye models this deployment holds. Each model is a folder under the models folder
 * ({@code PHILTER_MODELS_DIR}, default {@code models}) holding its {@code gliner_config.json},
 * {@code tokenizer.json} and {@code model.onnx}; the folder's name is the model's name.
 *
 * <p>The folder is read on each call, so models added or removed while running are seen.</p>
 */
public final class PhEyeModels {

    private static final Logger LOGGER = LogManager.getLogger(PhEyeModels.class);

    /**
     * The environment variable naming the models folder.
     */
    public static final String MODELS_DIR_VARIABLE = "PHILTER_MODELS_DIR";

    static final String CONFIG_FILE = "gliner_config.json";

    /**
     * The files a model folder must hold; the model's size is theirs added up.
     */
    static final List<String> MODEL_FILES = List.of(CONFIG_FILE, "tokenizer.json", "model.onnx");

    private static final PhEyeModels SHARED = new PhEyeModels(modelsDirectory());

    private final Path directory;

    PhEyeModels(final Path directory) {
        this.directory = directory;
    }

    /**
     * The instance reading the models folder the environment names.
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
     * @param policy The parsed policy.
     * @throws PolicyResolutionException when the policy names a model that does not exist.
     */
    public void resolveNames(final Policy policy) {

        final JsonObject identifiers = policy == null ? null : policy.getIdentifiers();

        if (identifiers == null) {
            return;
        }

        Map<String, PhEyeModel> models = null;

        for (final Map.Entry<String, JsonElement> identifier : identifiers.entrySet()) {

            // An identifier is one filter's configuration, or a list of them.
            final List<JsonElement> filters = identifier.getValue().isJsonArray()
                    ? identifier.getValue().getAsJsonArray().asList() : List.of(identifier.getValue());

            for (final JsonElement filter : filters) {

                if (!filter.isJsonObject() || !filter.getAsJsonObject().has("phEyeConfiguration")
                        || !filter.getAsJsonObject().get("phEyeConfiguration").isJsonObject()) {
                    continue;
                }

                final JsonObject configuration = filter.getAsJsonObject().getAsJsonObject("phEyeConfiguration");
                final JsonElement modelPath = configuration.get("modelPath");

                if (modelPath == null || modelPath.isJsonNull()) {
                    continue;
                }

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
                if (!models.containsKey(name)) {
                    throw new PolicyResolutionException("The identifier '" + identifier.getKey()
                            + "' names the model '" + name + "', which does not exist.");
                }

                configuration.addProperty("modelPath", directory.resolve(name).toAbsolutePath().toString());

            }

        }

    }

    /**
     * The models in the folder, keyed and ordered by name. Folders missing one of the model files
     * are left out.
     */
    private Map<String, PhEyeModel> models() {

        final Map<String, PhEyeModel> models = new TreeMap<>();

        if (!Files.isDirectory(directory)) {
            return models;
        }

        try (Stream<Path> folders = Files.list(directory)) {
            for (final Path folder : folders.filter(Files::isDirectory).toList()) {
                final PhEyeModel model = read(folder);
                if (model != null) {
                    models.put(model.name(), model);
                }
            }
        } catch (final IOException e) {
            LOGGER.warn("Cannot list the models folder {}: {}", directory, e.getMessage());
        }

        return models;

    }

    private static PhEyeModel read(final Path folder) {

        long sizeBytes = 0;

        try {
            for (final String file : MODEL_FILES) {
                final Path path = folder.resolve(file);
                if (!Files.isRegularFile(path)) {
                    return null;
                }
                sizeBytes += Files.size(path);
            }
        } catch (final IOException e) {
            LOGGER.warn("Cannot read the model folder {}: {}", folder, e.getMessage());
            return null;
        }

        JsonObject config = null;

        try (Reader reader = Files.newBufferedReader(folder.resolve(CONFIG_FILE), StandardCharsets.UTF_8)) {
            final JsonElement parsed = new Gson().fromJson(reader, JsonElement.class);
            config = parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (final IOException | RuntimeException e) {
            // The model still exists; its details are unknown.
            LOGGER.warn("Cannot read {} of model {}: {}", CONFIG_FILE, folder.getFileName(), e.getMessage());
        }

        return new PhEyeModel(folder.getFileName().toString(), string(config, "model_name"),
                integer(config, "max_len"), integer(config, "max_width"), sizeBytes);

    }

    private static String string(final JsonObject config, final String member) {
        final JsonElement element = config == null ? null : config.get(member);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }

    private static Integer integer(final JsonObject config, final String member) {
        final JsonElement element = config == null ? null : config.get(member);
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            return null;
        }
        return element.getAsInt();
    }

    private static Path modelsDirectory() {
        final String configured = System.getenv(MODELS_DIR_VARIABLE);
        return Paths.get(configured == null || configured.isBlank() ? "models" : configured.trim());
    }

}
