/*
 * Wraps the list of models for the models API; the list is stored and returned as given, so its
 * order and whether it is empty both come from the caller.
 */
package ai.telneren.philter.api.responses;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

public class GetModelsResponse {

    private final List<ModelResponse> models;

    public GetModelsResponse(final List<ModelResponse> models) {
        this.models = models;
    }

    @Schema(description = "Every model, ordered by name. Empty when the deployment has none.")
    public List<ModelResponse> getModels() {
        return models;
    }

}
