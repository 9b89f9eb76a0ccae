/*
 * Repository for subscriptions, with a query for the enabled ones and a bulk delete by channel.
 */
package com.veldevel.ocp.alarm.metadb.repo;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface AlarmSubscriptionRepository extends JpaRepository<AlarmSubscriptionEntity, Long> {

    /**
     * Returns the rows whose enabled column is true.
     */
    List<AlarmSubscriptionEntity> findByEnabledTrue();

    /**
     * A derived delete loads each matching row and removes it, so it needs a transaction; this
     * annotation opens one even when the caller has none.
     */
    @Transactional
    void deleteByChannelId(Long channelId);
}
