package com.veldevel.ocp.alarm.metadb.repo;

import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.alarm.model.OcpAppType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

/** An alarm event: one row per alarm type and target while it is active, counting its repeats. */
@Data
@Entity
@Table(name = "ocp2_alarm_event", indexes = @Index(columnList = "alarmType,status"))
public class AlarmEventEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Lookups go by alarm type and status, which the table index covers; the target is then
     * matched by prefix.
     */
    @Column(nullable = false, length = 128)
    private String alarmType;

    @Enumerated(EnumType.STRING)
    @Column(length = 32)
    private OcpAppType appType;

    @Enumerated(EnumType.STRING)
    @Column(length = 32)
    private OcpAlarmScope scope;

    private Integer level;

    /**
     * Label pairs such as cluster=c1,tenant=t1,mview=o.v; the collectors find a tenant's alarms by
     * this prefix.
     */
    @Column(nullable = false, length = 512)
    private String target;

    @Column(length = 512)
    private String summary;

    @Column(length = 4096)
    private String description;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 16)
    private OcpAlarmStatus status;

    private OffsetDateTime activeAt;

    /**
     * When it was last raised again; activeAt keeps the first time.
     */
    private OffsetDateTime lastActiveAt;

    private OffsetDateTime resolvedAt;

    /**
     * Times raised while active; a repeat adds to this row instead of inserting another.
     */
    private Integer count;

    /** How it ended: back under its rule's threshold, no longer found, or resolved by hand with a comment. */
    @Column(length = 1024)
    private String recoverDescription;
}
