/*
 * Data holder, with Lombok-generated accessors, for a chat session: its title, creation and
 * last-question times, and its question-and-answer pairs, each with its own feedback and creation
 * time.
 */
package com.veldevel.ocp.ai.model;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Data;

@Data
public class ChatSession {

    private Long id;

    private String title;

    private OffsetDateTime createTime;

    private OffsetDateTime lastQuestionTime;

    private List<Qa> qaList;

    @Data
    public static class Qa {

        private Long id;

        private String question;

        private String answer;

        private String feedback;

        private OffsetDateTime createTime;
    }
}
