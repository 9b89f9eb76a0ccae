/*
 * Builder-made criteria for listing notifications; channelId and level arrive as strings.
 */
package com.veldevel.ocp.alarm.metadb.repo.model;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class QueryAlarmNotificationRequest {

    private Long alarmId;

    private String channelId;

    private String level;

    private String status;
}
