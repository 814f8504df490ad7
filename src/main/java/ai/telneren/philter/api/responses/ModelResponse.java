/*
 * Copies five reported properties out of a PhEyeModels.PhEyeModel when it is constructed, so the
 * getters read only this object's own fields and never go back to the model.
 */
package ai.telneren.philter.api.responses;

import ai.telneren.philter.services.models.PhEyeModels;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * A model, as the models API reports it.
 */
public class ModelResponse {

    private final String name;
    private final String encoder;
    /**
     * Boxed, so it can hold null, which the schema allows when the model's configuration says
     * nothing about it; the same holds for maxWidth.
     */
    private final Integer maxLength;
    private final Integer maxWidth;
    /**
     * A primitive long, so a size is always reported, even when it is 0.
     */
    private final long sizeBytes;

    /**
     * The model must not be null, since the first accessor call would throw. Each accessor is
     * called once and its value kept, so the response reflects the model as it was at
     * construction.
     */
    public ModelResponse(final PhEyeModels.PhEyeModel model) {
        this.name = model.name();
        this.encoder = model.encoder();
        this.maxLength = model.maxLength();
        this.maxWidth = model.maxWidth();
        this.sizeBytes = model.sizeBytes();
    }

    @Schema(description = "The model's name, which a policy gives as a ph-eye filter's phEyeConfiguration.modelPath.")
    public String getName() {
        return name;
    }

    @Schema(
            description = "The encoder the model was trained from, from its gliner_config.json, for example microsoft/deberta-v3-small. Absent when the configuration does not say.",
            nullable = true)
    public String getEncoder() {
        return encoder;
    }

    @Schema(
            description = "The most words of a text the model reads; later words are not examined. Absent when the configuration does not say.",
            nullable = true)
    public Integer getMaxLength() {
        return maxLength;
    }

    @Schema(
            description = "The most words one detected entity can span. Absent when the configuration does not say.",
            nullable = true)
    public Integer getMaxWidth() {
        return maxWidth;
    }

    @Schema(description = "The combined size, in bytes, of its gliner_config.json, tokenizer.json, and model.onnx.")
    public long getSizeBytes() {
        return sizeBytes;
    }

}
