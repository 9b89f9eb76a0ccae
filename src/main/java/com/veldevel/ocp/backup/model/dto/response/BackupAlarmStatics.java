package com.veldevel.ocp.backup.model.dto.response;

import lombok.Data;

/**
 * Backup alarms and their counts.
 */
@Data
public class BackupAlarmStatics {
}
