package com.veldevel.ocp.ai.model.param;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import lombok.Data;

/**
 * The rating of an answer of the session.
 */
@Data
public class SubmitQaFeedbackParam {

    @NotNull
    private Long qaId;

    @NotNull
    @Pattern(regexp = "LIKE|DISLIKE")
    private String feedback;
}
