package com.veldevel.ocp.core.metadb.repo.bindCpuCore;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

/** Whether a server is bound to the cores of its binding: BOUND, UNBOUND or INVALID. */
@Data
@Entity
@Table(name = "cpu_bind_core_server_state")
public class CpuBindCoreServerStateEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The id of the CpuBindCoreConfigEntity row that this state belongs to.
     */
    private Long configId;

    private Long serverId;

    private String serverIp;

    /**
     * A plain string, so values other than the three states are not rejected.
     */
    private String state;

    private OffsetDateTime checkTime;
}
