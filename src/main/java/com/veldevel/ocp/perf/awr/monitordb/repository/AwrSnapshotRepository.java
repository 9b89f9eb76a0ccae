package com.veldevel.ocp.perf.awr.monitordb.repository;

import com.veldevel.ocp.perf.awr.entity.AwrSnapshotEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AwrSnapshotRepository extends JpaRepository<AwrSnapshotEntity, Long> {}
