/*
 * JPA entity for ocp2_alarm_subscription, which ties a notification channel to the alarms its
 * condition selects.
 */
package com.veldevel.ocp.alarm.metadb.repo;

import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.alarm.model.OcpSubscriptionCondition;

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

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Data
@Entity
@Table(name = "ocp2_alarm_subscription")
public class AlarmSubscriptionEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @Column(nullable = false)
    private String name;
    /**
     * A bare channel id; deleteByChannelId in the repository removes every subscription that holds
     * it.
     */
    private Long channelId;
    @Enumerated(EnumType.STRING)
    private OcpAppType appType;
    @Enumerated(EnumType.STRING)
    private OcpAlarmScope scope;
    /**
     * The whole condition object is serialized into one JSON column.
     */
    @JdbcTypeCode(SqlTypes.JSON)
    @Column(name = "subscription_condition")
    private OcpSubscriptionCondition condition;
    private boolean enabled;
    private String createdBy;
    private OffsetDateTime createTime;
}
