package com.veldevel.ocp.core.monitordb.repo.ai;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

/** A question of a chat session, the answer the model streamed and the user's rating of it (LIKE or DISLIKE). */
@Data
@Entity
@Table(name = "ai_chat_session_qa")
public class ChatQaEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false)
    private Long sessionId;

    @Column(columnDefinition = "text")
    private String question;

    /**
     * mediumtext rather than text, so a long streamed answer is not cut at the text column's
     * limit.
     */
    @Column(columnDefinition = "mediumtext")
    private String answer;

    /**
     * Sixteen characters are enough for LIKE or DISLIKE.
     */
    @Column(length = 16)
    private String feedback;

    private OffsetDateTime createTime;
}
