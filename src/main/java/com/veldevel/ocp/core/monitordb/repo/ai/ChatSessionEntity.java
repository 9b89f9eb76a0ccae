/*
 * JPA entity for one chat session of a user, in ai_chat_session_history. It holds a title and
 * three times: creation, last question and last activity, which the repository sorts by.
 */
package com.veldevel.ocp.core.monitordb.repo.ai;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
@Entity
@Table(name = "ai_chat_session_history")
public class ChatSessionEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false)
    private Long userId;

    @Column(length = 256)
    private String title;

    private OffsetDateTime createTime;

    private OffsetDateTime lastQuestionTime;

    private OffsetDateTime lastActiveTime;
}
