package com.veldevel.ocp.ai.model.param;

import lombok.Data;

/**
 * A question and how many knowledge pieces to find for it (5 when not given).
 */
@Data
public class RetrieveDocQueryParam {

    private String question;

    private Integer topK;
}
