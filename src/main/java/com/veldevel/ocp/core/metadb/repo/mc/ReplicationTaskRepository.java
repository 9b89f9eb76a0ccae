/*
 * Spring Data JPA repository for replication task rows, whose one derived query lists tasks of a
 * status ordered by id.
 */
package com.veldevel.ocp.core.metadb.repo.mc;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ReplicationTaskRepository extends JpaRepository<ReplicationTaskEntity, Long> {

    List<ReplicationTaskEntity> findByStatusOrderById(String status);
}
