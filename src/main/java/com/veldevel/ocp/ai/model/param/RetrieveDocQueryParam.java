/*
 * Retrieval input: the question and how many top documents to return.
 */
package com.veldevel.ocp.ai.model.param;

import lombok.Data;

@Data
public class RetrieveDocQueryParam {

    private String question;

    private Integer topK;
}
