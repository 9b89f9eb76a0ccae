/*
 * Stores precheck contexts keyed by their string checkId and purges old ones.
 */
package com.veldevel.ocp.core.metadb.repo.precheck.repository;

import com.veldevel.ocp.core.metadb.repo.precheck.entity.PreCheckContextEntity;

import java.time.OffsetDateTime;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

public interface PreCheckContextRepository extends JpaRepository<PreCheckContextEntity, String> {

    /**
     * A bulk JPQL delete: it opens a transaction when none is running, skips entity callbacks and
     * the persistence context, and returns the row count; rows exactly at the cutoff stay.
     */
    @Modifying
    @Transactional
    @Query("delete from PreCheckContextEntity c where c.createTime < :time")
    int deleteByCreateTimeBefore(OffsetDateTime time);
}
