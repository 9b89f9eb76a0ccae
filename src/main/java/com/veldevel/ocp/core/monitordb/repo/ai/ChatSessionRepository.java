/*
 * Lookups scoped to a user: one session only if the user owns it, the user's most recently active
 * session, and all of the user's sessions with the newest question first.
 */
package com.veldevel.ocp.core.monitordb.repo.ai;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ChatSessionRepository extends JpaRepository<ChatSessionEntity, Long> {

    Optional<ChatSessionEntity> findByIdAndUserId(Long id, Long userId);

    Optional<ChatSessionEntity> findFirstByUserIdOrderByLastActiveTimeDesc(Long userId);

    List<ChatSessionEntity> findByUserIdOrderByLastQuestionTimeDesc(Long userId);
}
