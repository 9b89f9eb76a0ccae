/*
 * JPA mapping of a binlog server: the binlog cluster it belongs to, its host id, IP and port, a
 * status stored by name, and its create time.
 */
package com.veldevel.ocp.core.metadb.repo.binlog.entity;

import com.veldevel.ocp.core.constant.binlog.BinlogServerStatus;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
@Entity
@Table(name = "binlog_server")
public class BinlogServerEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * BinlogServerRepository lists servers by this id in id order.
     */
    private Long clusterId;

    private Long hostId;

    private String ip;

    private Integer port;

    @Enumerated(EnumType.STRING)
    private BinlogServerStatus status;

    private OffsetDateTime createTime;
}
