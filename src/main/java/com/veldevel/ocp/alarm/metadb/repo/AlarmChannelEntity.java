/*
 * JPA entity for an alarm notification channel, stored in ocp2_alarm_channel, with a unique name,
 * a type saved by name, and length-capped text columns.
 */
package com.veldevel.ocp.alarm.metadb.repo;

import com.veldevel.ocp.alarm.model.OcpChannelType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

/** Recipients comma-joined, the secret encrypted. */
@Data
@Entity
@Table(name = "ocp2_alarm_channel")
public class AlarmChannelEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Unique, so AlarmChannelRepository.findByName finds at most one channel.
     */
    @Column(nullable = false, unique = true, length = 128)
    private String name;

    /**
     * Stored as the constant's name, so existing rows depend on the enum names staying unchanged.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 32)
    private OcpChannelType type;

    @Column(length = 512)
    private String url;

    @Column(length = 2048)
    private String recipients;

    @Column(length = 2048)
    private String template;

    @Column(length = 1024)
    private String secret;

    private OffsetDateTime createTime;

    private OffsetDateTime updateTime;
}
