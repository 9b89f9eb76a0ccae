/*
 * Feedback on one answer: the qa id and a feedback value, both required, which bean validation
 * restricts to exactly LIKE or DISLIKE.
 */
package com.veldevel.ocp.ai.model.param;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import lombok.Data;

@Data
public class SubmitQaFeedbackParam {

    @NotNull
    private Long qaId;

    @NotNull
    @Pattern(regexp = "LIKE|DISLIKE")
    private String feedback;
}
