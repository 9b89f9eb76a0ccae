/*
 * Spring Data repository for channels, where findByName is derived from the method name and
 * returns empty when no channel matches.
 */
package com.veldevel.ocp.alarm.metadb.repo;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AlarmChannelRepository extends JpaRepository<AlarmChannelEntity, Long> {

    Optional<AlarmChannelEntity> findByName(String name);
}
