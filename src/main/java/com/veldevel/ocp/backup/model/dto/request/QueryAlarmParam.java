/*
 * Builder-made alarm query for one backup object, narrowed by time range, alarm type text and
 * alarm status, with paging.
 */
package com.veldevel.ocp.backup.model.dto.request;

import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.backup.model.ObBackupObject;

import java.time.OffsetDateTime;

import lombok.Builder;
import lombok.Data;

import org.springframework.data.domain.Pageable;

@Data
@Builder
public class QueryAlarmParam {

    private ObBackupObject obBackupObject;
    private OffsetDateTime startTime;
    private OffsetDateTime endTime;
    private String alarmType;
    private OcpAlarmStatus status;
    private Pageable pageable;
}
