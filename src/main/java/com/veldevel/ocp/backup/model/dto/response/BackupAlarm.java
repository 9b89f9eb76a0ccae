/*
 * Describes one alarm raised on a resource: its type and status, the resource's type, id and name,
 * a message, and the time it became active.
 */
package com.veldevel.ocp.backup.model.dto.response;

import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.core.constant.audit.ResourceType;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
public class BackupAlarm {

    private Long id;
    private String alarmType;
    private OcpAlarmStatus status;
    private ResourceType resourceType;
    private Long resourceId;
    private String resourceName;
    private String message;
    private OffsetDateTime activeAt;
}
