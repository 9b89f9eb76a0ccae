/*
 * Reads and purges precheck item results.
 */
package com.veldevel.ocp.core.metadb.repo.precheck.repository;

import com.veldevel.ocp.core.metadb.repo.precheck.entity.PreCheckStatusEntity;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

public interface PreCheckStatusRepository extends JpaRepository<PreCheckStatusEntity, Long> {

    /**
     * Results of one run in insert order, as identity ids grow with each insert.
     */
    List<PreCheckStatusEntity> findByCheckIdOrderById(String checkId);

    /**
     * Bulk deletes results created strictly before time and returns the count; contexts are purged
     * separately through PreCheckContextRepository.
     */
    @Modifying
    @Transactional
    @Query("delete from PreCheckStatusEntity s where s.createTime < :time")
    int deleteByCreateTimeBefore(OffsetDateTime time);
}
