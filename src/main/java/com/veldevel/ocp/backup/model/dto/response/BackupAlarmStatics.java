package com.veldevel.ocp.backup.model.dto.response;

import java.util.List;

import lombok.Data;

/** Backup alarms (failed backup and restore operations) and their counts; alarms holds the requested page. */
@Data
public class BackupAlarmStatics {

    private long totalCount;
    private long activeCount;
    private List<BackupAlarm> alarms;
}
