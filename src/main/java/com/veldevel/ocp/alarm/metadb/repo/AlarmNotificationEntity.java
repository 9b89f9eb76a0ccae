/*
 * JPA entity for ocp2_alarm_notification, one row per message sent through a channel.
 */
package com.veldevel.ocp.alarm.metadb.repo;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
@Entity
@Table(name = "ocp2_alarm_notification", indexes = @Index(columnList = "alarmId"))
public class AlarmNotificationEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * alarmId, subscriptionId and channelId are bare ids with no JPA relation, so nothing cascades
     * or checks that the rows exist; alarmId carries the table index.
     */
    private Long alarmId;
    private Long subscriptionId;
    private Long channelId;
    private Integer level;
    @Column(length = 512)
    private String title;
    @Column(length = 4096)
    private String content;
    /**
     * Status text of at most 16 characters.
     */
    @Column(length = 16)
    private String status;
    @Column(length = 1024)
    private String message;
    private OffsetDateTime createTime;
}
