package com.veldevel.ocp.alarm.metadb.repo;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AlarmSubscriptionRepository extends JpaRepository<AlarmSubscriptionEntity, Long> {

    List<AlarmSubscriptionEntity> findByEnabledTrue();
}
