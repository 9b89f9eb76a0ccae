/*
 * Result of a document retrieval: a list of docs, each with its knowledge and doc ids, the doc's
 * name, the matched content and a score.
 */
package com.veldevel.ocp.ai.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class RetrieveDocResult {

    private List<Doc> docs;

    @Data
    @AllArgsConstructor
    public static class Doc {

        private Long knowledgeId;

        private Long docId;

        private String docName;

        private String content;

        private Double score;
    }
}
