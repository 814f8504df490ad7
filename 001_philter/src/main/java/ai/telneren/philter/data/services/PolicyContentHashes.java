package ai.telneren.philter.data.services;

import ai.telneren.philter.services.encryption.EncryptionService;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Content hashes of policy documents. Two documents that differ only in whitespace or in the
 * order of their object members have the same content, so they hash the same.
 */
public final class PolicyContentHashes {

    private static final Gson GSON = new Gson();

    private PolicyContentHashes() {
    }

    /**
     * The SHA-256 of the policy's canonical form, as 64 lowercase hex characters. Text that is
     * not JSON is hashed as it is.
     *
     * @param policyAsJson the policy document
     * @return the hash, or {@code null} for a null policy
     */
    public static String of(final String policyAsJson) {

        if (policyAsJson == null) {
            return null;
        }

        String canonical;
        try {
            canonical = GSON.toJson(canonical(JsonParser.parseString(policyAsJson)));
        } catch (final JsonParseException notJson) {
            canonical = policyAsJson;
        }

        return EncryptionService.hashSha256(canonical);

    }

    /**
     * A copy with every object's members sorted by name; arrays keep their order.
     */
    private static JsonElement canonical(final JsonElement element) {

        if (element.isJsonObject()) {
            final List<Map.Entry<String, JsonElement>> members = new ArrayList<>(element.getAsJsonObject().entrySet());
            members.sort(Map.Entry.comparingByKey());
            final JsonObject sorted = new JsonObject();
            for (final Map.Entry<String, JsonElement> member : members) {
                sorted.add(member.getKey(), canonical(member.getValue()));
            }
            return sorted;
        }

        if (element.isJsonArray()) {
            final JsonArray copy = new JsonArray();
            for (final JsonElement item : element.getAsJsonArray()) {
                copy.add(canonical(item));
            }
            return copy;
        }

        return element;

    }

}
