/*
 * Finds a session's question and answer rows in id order, or a single row only when it belongs to
 * the given session.
 */
package com.veldevel.ocp.core.monitordb.repo.ai;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ChatQaRepository extends JpaRepository<ChatQaEntity, Long> {

    List<ChatQaEntity> findBySessionIdOrderById(Long sessionId);

    Optional<ChatQaEntity> findByIdAndSessionId(Long id, Long sessionId);
}
