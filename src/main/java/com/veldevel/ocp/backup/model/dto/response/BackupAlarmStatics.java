/*
 * Pairs the total and active alarm counts with the list of alarms behind them.
 */
package com.veldevel.ocp.backup.model.dto.response;

import java.util.List;

import lombok.Data;

@Data
public class BackupAlarmStatics {

    private long totalCount;
    private long activeCount;
    private List<BackupAlarm> alarms;
}
