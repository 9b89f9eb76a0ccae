/*
 * Repository for rules, with a lookup by the unique alarm type; findByAlarmTypeIn fetches many in
 * one query, and types with no rule are simply absent from the result.
 */
package com.veldevel.ocp.alarm.metadb.repo;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AlarmRuleRepository extends JpaRepository<AlarmRuleEntity, Long> {

    Optional<AlarmRuleEntity> findByAlarmType(String alarmType);

    List<AlarmRuleEntity> findByAlarmTypeIn(Collection<String> alarmTypes);
}
